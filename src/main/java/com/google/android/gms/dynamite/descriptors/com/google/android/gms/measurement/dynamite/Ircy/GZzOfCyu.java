/*
 * Stores a group of shared string values as public static fields that carry no initializers, so
 * each is null until assigned.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.measurement.dynamite.Ircy;

/**
 * With no constructor logic or methods, the class serves only as a namespace for these slots; an
 * instance adds nothing, and every access goes through the class name. Each slot can be reassigned
 * at any time by any code.
 */
public class GZzOfCyu {
    public static String FyWDrm;
    public static String GVYRLStROQQJ;
    public static String GVpDQ;
    public static String IDSZTLBcRDqyn;
    public static String ImiglKfjdkp;
    public static String KEOGrZUm;
    public static String KkQ;
    public static String KlThDvrQG;
    public static String NxOBSrSBWqijB;
    public static String OLLyPLbRC;
    public static String SleWkiKBkqN;
    public static String SuDlyuzxkZFJ;
    public static String UHzztokT;
    public static String UeFcAKnZjoWh;
    public static String Wsyb;
    public static String ZCrARubZCVtAU;
    public static String ZMwiltarFQ;
    public static String cJiLPCVaTWuV;
    public static String cbiCF;
    public static String dZSxCMyo;
    public static String fKhEYHvmu;
    public static String fVCpJ;
    public static String fZJgpjPc;
    public static String gceG;
    public static String hVXbH;
    public static String imRWjZe;
    public static String jWFtKnDtYeVciAa;
    public static String lGf;
    public static String pPcWcZzEkQ;
    public static String qMlLdwtMUjwI;
    public static String qvtlaJZeFh;
    public static String rIdOPhjPYJmEZ;
    public static String rPsYt;
    public static String tqBZ;
    public static String xyNIB;
    public static String yePUdTPvK;
    public static String yzUizQl;
}
