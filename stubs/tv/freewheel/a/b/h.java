// Stand-in for FreeWheel's obfuscated event listener tv.freewheel.a.b.h (IEventListener) as this
// app implements it.
package tv.freewheel.a.b;

public interface h {
    void a(g event);
}
