/*
 * Signals a 304 Not Modified reply; as an IOException it is caught by any handler for IOException.
 */
package jp.quatenex.linecard.android.net;

import java.io.IOException;

public class NotModifiedException extends IOException {
    private static final long serialVersionUID = 182509153337200486L;

    public NotModifiedException() {
        super("304 Not modified");
    }
    
    
}
