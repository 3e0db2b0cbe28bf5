package com.miletec.cruzplus.serv;

/**
 * Decodes the raw vehicle image ("vimage") and raw CAN messages ("crmsgs") that a device reports
 * into JSON sections (vems1, vems2, vdpf0, vtpms0, vnames …), which CommHandler merges into the
 * vehicle payload. The work is done in the native library
 * com_miletec_cruzplus_serv_CruzplusTranslator, which the callers load before using this class.
 */
public class CruzplusTranslator {

    public CruzplusTranslator() {
    }

    public static native String getVersionString();

    /**
     * Sets the translation for the current vehicle: its profile dimension (vpuid), translation
     * number (vtransparam) and a "key:value;" info string such as "vinfo.vpcode:ABC;".
     */
    public native void initilize(int dimension, int tranNum, String language);

    /**
     * Returns the text of a JSON object whose keys are merged into the vehicle payload.
     */
    public native String translate(String vimage, String obdimage);
}
