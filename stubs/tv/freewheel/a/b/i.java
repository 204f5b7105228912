// Stand-in for FreeWheel's obfuscated ad slot tv.freewheel.a.b.i (ISlot) as this app calls it. The
// stand-in's ad requests return no slots, so nothing implements it.
package tv.freewheel.a.b;

public interface i {
    /** getCustomId. */
    String a();

    /** getTimePosition, in seconds. */
    double f_();

    /** getTimePositionClass, one of d.z() and d.A(). */
    int g_();

    /** play. */
    void h();

    /** stop. */
    void i();

    /** pause. */
    void j();

    /** resume. */
    void k();
}
