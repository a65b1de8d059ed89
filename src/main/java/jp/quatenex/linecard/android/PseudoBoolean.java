/*
 * Maps between boolean and byte, as DriverStatusModel does when writing flags into a Parcel. True
 * maps to 1 and false to 0, while any nonzero byte, e.g. 5 or -1, maps back to true, so a
 * byte-boolean-byte round trip normalises the byte to 0 or 1.
 */
package jp.quatenex.linecard.android;

public enum PseudoBoolean {
    
    TRUE((byte)1, true), FALSE((byte)0, false);

    private byte   byteValue;
    private boolean booleanValue;

    private PseudoBoolean(final byte byteVal, final boolean booleanVal) {
        byteValue = byteVal;
        booleanValue = booleanVal;
    }

    public byte getByteValue() { return byteValue; }
    public boolean getBooleanValue() { return booleanValue; }

    /**
     * These overload rather than override Object.equals; the byte form treats any nonzero value as
     * true.
     */
    public boolean equals(final boolean value) {
        return this.getBooleanValue() == value;
    }

    public boolean equals(final byte value) {
        return this.getBooleanValue() == (value!=0);
    }

    public static boolean toBoolean(final byte val) {
        return toPseudoBoolean(val).getBooleanValue();
    }

    public static byte toByte(final boolean val) {
        return toPseudoBoolean(val).getByteValue();
    }

    public static PseudoBoolean toPseudoBoolean(final byte val) {
        return val==0 ? FALSE : TRUE;
    }

    public static PseudoBoolean toPseudoBoolean(final boolean val) {
        return !val ? FALSE : TRUE;
    }
    
}
