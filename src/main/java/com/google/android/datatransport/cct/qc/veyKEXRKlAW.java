/*
 * Keeps a set of global string slots as public static fields with no initializers, so each starts
 * as null and holds whatever value code last assigned to it. No methods read or write them here;
 * callers set and get them directly.
 */
package com.google.android.datatransport.cct.qc;

/**
 * Every field is static and non-final, so one copy exists per loaded class and any code can
 * overwrite it; readers on another thread get no visibility guarantee without outside
 * synchronization.
 */
public class veyKEXRKlAW {
    public static String ACWpWbylXPM;
    public static String AvSZ;
    public static String AyMwhhZehr;
    public static String CThizHCfEIaiwL;
    public static String CrXmwMwMQbQ;
    public static String ECdLhmVEK;
    public static String EGhrdyIAfDeklSX;
    public static String FdZ;
    public static String GwJwjCAmvpy;
    public static String JjRKe;
    public static String JlEbeQRPiorqhj;
    public static String JnbvVKxy;
    public static String KXWbXWLMByDtMC;
    public static String LmNzNEEJsRLaPK;
    public static String Lnjl;
    public static String NeqGzMqREOJqWtU;
    public static String NkXBR;
    public static String OLZYb;
    public static String RrMeCIppfu;
    public static String SAD;
    public static String ShektFYVijQDXyE;
    public static String TezlTtzIrnAE;
    public static String UGptScmZ;
    public static String VhXAmYOQKxgtd;
    public static String VuYBlw;
    public static String Xew;
    public static String axItjGir;
    public static String dPv;
    public static String eNZKgdWpVd;
    public static String fzY;
    public static String hRQY;
    public static String heP;
    public static String iQoPgTMERQtAuax;
    public static String kIRpQrnpUPCkWT;
    public static String ldADogSdRCUM;
    public static String mGmLtxeAmfJPE;
    public static String ohLmwdDP;
    public static String rrw;
    public static String semZhqhxouwX;
    public static String uRGRMILZYbexFy;
    public static String wxouzfLoyt;
    public static String xwkMlTEh;
    public static String zxJFo;
}
