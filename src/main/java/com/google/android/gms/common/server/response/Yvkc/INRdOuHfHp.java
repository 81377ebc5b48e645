/*
 * Acts as a table of named string slots shared across the program: every field is public, static
 * and uninitialized, so each reads as null until some caller stores a value. The class has no
 * behavior of its own.
 */
package com.google.android.gms.common.server.response.Yvkc;

/**
 * Because nothing is final, a later assignment replaces the earlier value for all readers; check
 * for null before use, since reading a slot before it is set yields null rather than an error.
 */
public class INRdOuHfHp {
    public static String AMBOfPOGRq;
    public static String DWoWInBp;
    public static String DrIB;
    public static String ENsTuTbHjROC;
    public static String GVS;
    public static String IOmYAuUgiSHkHZu;
    public static String IccThchXZ;
    public static String KurCaKN;
    public static String LJEfqyL;
    public static String LvhFrmAMuvScy;
    public static String MRsHc;
    public static String OwxrRg;
    public static String PDztQql;
    public static String PQjosSigZoNPr;
    public static String PTdDLMSwg;
    public static String QvhvytuzDZOYuPT;
    public static String SpsDKeOufSqpN;
    public static String UfrTJqbEXCrzG;
    public static String WajUAKnedTnE;
    public static String Ync;
    public static String ZZscTfcSGRdq;
    public static String bbOVgiSjQVV;
    public static String eoX;
    public static String fBUXMtoplTg;
    public static String fOeCpdFmMTPgF;
    public static String iCp;
    public static String muVIhatDseLXxkr;
    public static String pqDttg;
    public static String qLdsLUItd;
    public static String qjy;
    public static String qtKWhQBliEj;
    public static String sAlPXdlIwdmk;
    public static String sTXSyMhdqBsNZ;
    public static String tKyI;
    public static String uhVAZJzoNomXCR;
    public static String vVt;
    public static String vWQIZWAhOZRm;
    public static String veXWivRtfWG;
    public static String wuYINLd;
    public static String wyf;
    public static String ypMocTqr;
    public static String zPIppXrDQBI;
}
