/*
 * Defines a flat collection of shared string slots: public static fields, no initial values, no
 * methods, so each one reads as null until assigned elsewhere.
 */
package com.google.android.gms.internal.common.NiG;

/**
 * Values last as long as the class stays loaded and are shared by every reader of that loaded
 * class; non-final fields can be reassigned repeatedly, and without volatile or locking a thread
 * is only sure to see another thread's write when some separate happens-before edge links them.
 */
public class gBMyaB {
    public static String AUlZfCXqobqU;
    public static String BEQW;
    public static String Bwzx;
    public static String BxseXhQ;
    public static String DMrbknlwriLSQ;
    public static String FRDgcUtbdmwabGP;
    public static String FoSFdU;
    public static String HvWu;
    public static String JoEYrMgydoHxR;
    public static String KiXj;
    public static String MIozGZLXQJYb;
    public static String NxJWqDT;
    public static String PQtdSK;
    public static String QOKmDYINCIS;
    public static String RFueoYoKQkb;
    public static String RJSFkWvYBHl;
    public static String VwSb;
    public static String WVsQsxq;
    public static String WuaYN;
    public static String XEHY;
    public static String YBfIOWXDb;
    public static String ZAEdVGzSaU;
    public static String afI;
    public static String gVMKQuBxHs;
    public static String hLUioEgxxLD;
    public static String iHeyhm;
    public static String jOapHu;
    public static String jbwRIydq;
    public static String kSCQEmLIgms;
    public static String mBFJPY;
    public static String mHqJrfdg;
    public static String mYedOitCclbl;
    public static String mlrOnYOUcZM;
    public static String mvwzps;
    public static String nFerucdNbbmKyb;
    public static String oJdz;
    public static String ociFQH;
    public static String qKzPW;
    public static String sfSePoWWVtCaQm;
    public static String tVkZGMArq;
    public static String tlnqZks;
    public static String uQrGABkdPkZxEWs;
    public static String uRWPo;
    public static String uVsfVARTAcNQkMO;
    public static String ycGkwsbzeRMrCCg;
    public static String yeqKy;
    public static String ylx;
}
