/*
 * Provides another bank of process-wide string slots, declared as public static fields without
 * initial values, so each is null at class load and changes only when outside code assigns it.
 */
package com.google.android.gms.common.server.response.Yvkc;

/**
 * The fields carry no lock or volatile marker, so a write made on one thread becomes reliably
 * visible on another only through some other synchronization; otherwise a reader may still see
 * null or an older value, so callers should null-check before dereferencing.
 */
public class iUBcg {
    public static String AWxXEUppapQ;
    public static String AggVYQgnxsvoB;
    public static String BMKruejrdr;
    public static String CcrbXvioHz;
    public static String DcOIJxlSAzGKQEB;
    public static String HpkbAf;
    public static String HpvVdmAH;
    public static String HruGMG;
    public static String JrUrqSTXXslcN;
    public static String Lbfs;
    public static String MBbw;
    public static String OLkztGfNUWzyyaF;
    public static String PYsJmXSo;
    public static String Qiz;
    public static String QkZHcncwBibQuY;
    public static String WqbtazFidDdiQQ;
    public static String ZZCCKqogwUeOFw;
    public static String ZhRoBBmp;
    public static String bTr;
    public static String bvQTfrIBW;
    public static String cRwiwdM;
    public static String cdR;
    public static String dHzHwyRttgJvhC;
    public static String dvhXbMxvPPuQNul;
    public static String fJyJX;
    public static String guquUh;
    public static String hYcKdAWTmvpsmNm;
    public static String hzwRZotbXpC;
    public static String ikwtE;
    public static String jyMyQpolYCvWE;
    public static String lsctGgCs;
    public static String nKD;
    public static String psHbguoBO;
    public static String qTbwUTHi;
    public static String qoGsDqvccEDN;
    public static String ruWhvqZRpgNT;
    public static String sebD;
    public static String sqagKx;
    public static String tne;
    public static String unpaVfT;
    public static String wXEAgsmPDGc;
    public static String zYc;
    public static String zfAJpoLxDPZPU;
    public static String zktaAYo;
    public static String zxaNuNGRBn;
}
