/*
 * An IOException subtype that adds no state or behaviour of its own.
 */
package com.talletec.android.tsllib;

import java.io.IOException;

public class TsllIoException extends IOException {
}
