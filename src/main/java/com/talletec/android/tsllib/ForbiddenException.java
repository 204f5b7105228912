package com.talletec.android.tsllib;

/**
 * Thrown when the server refuses access to a resource (HTTP 403). Callers catch it as a
 * TsllIoException to tell an authorization failure apart from other read errors.
 */
public class ForbiddenException extends TsllIoException {
}
