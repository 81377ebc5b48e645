/*
 * Gathers a large set of global string slots on one class, each a public static field with no
 * initializer, so the whole set is null until code fills it in.
 */
package com.google.android.gms.fido.common.ob;

/**
 * With no methods or static initializer here, the fields carry only what callers store; a read
 * before the matching write returns null, and assigning one field leaves the others untouched.
 * Being non-final, any slot may be replaced later, and on the same thread every reader sees the
 * newest value.
 */
public class SCIfdZa {
    public static String AuGjgxj;
    public static String BXatXDSc;
    public static String BgRgaOu;
    public static String CbJDx;
    public static String DCbcxJDQ;
    public static String DxhYCD;
    public static String FuQeLQ;
    public static String HmVxZ;
    public static String JtJsQcNPyOIQUvb;
    public static String KvcorStxr;
    public static String KwxVNjkqxnS;
    public static String MDLvwicvSnMZsoG;
    public static String MEZZNbIsXylfJi;
    public static String NacbqnK;
    public static String OKGs;
    public static String OyBOitkmN;
    public static String PJaE;
    public static String POJPijvUIRf;
    public static String QMOJAdWhSsuR;
    public static String RaXKxi;
    public static String RcPhRpU;
    public static String SDEtasi;
    public static String SNGsIuTHegEAs;
    public static String SxEObBLF;
    public static String TYajVtJhlNCbfU;
    public static String TbLxUgv;
    public static String UjyPzlarSqNMTio;
    public static String ZGCJLf;
    public static String ZYzPTiEJyEaNleB;
    public static String ZmwrZICnQXPg;
    public static String eZbXujgxvhUHBGV;
    public static String ekkqOEux;
    public static String iBBbBcIbvpdtzWp;
    public static String iVUoNj;
    public static String jOcs;
    public static String kteLGMX;
    public static String kybAqhqRy;
    public static String nHxoj;
    public static String ojbexpT;
    public static String oqKOqVFJFo;
    public static String pBZzl;
    public static String poRQMqO;
    public static String sBnZCpTdkWlfQS;
    public static String ufAbCSjORPTToET;
    public static String uzELKv;
    public static String xoaddhWYor;
    public static String xveQKARHP;
    public static String zDM;
    public static String ziUXXaOauwkGos;
}
