/*
 * Holds app-wide values in static fields: a news title, image and details, a code, a phone number,
 * a verification code and a default prefix that starts as "+88". The instance getters and setters
 * also read and write these static fields. A value set through one Save object is therefore seen
 * by every other Save object and by the static accessors.
 */
package com.solnenex.deshisports.deshisports_v2.Class;

public class Save {
    static String Title="";
    static String Image="";
    static String Details="";
    public static String Code="";
    public static String P_number="";
    public static String getDeault() {
        return deault;
    }

    public static String getV_Code() {
        return V_Code;
    }

    public static void setV_Code(String v_Code) {
        V_Code = v_Code;
    }

    public static String V_Code="";
    public static String getP_number() {
        return P_number;
    }


    public static void setP_number(String p_number) {
        P_number = p_number;
    }



    public static void setDeault(String deault) {
        Save.deault = deault;
    }

    /**
     * This is the only field with a non-empty starting value, and it is read and replaced through
     * getDeault and setDeault.
     */
    public static String deault="+88";


    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        this.Image = image;
    }

    public String getDetails() {
        return Details;
    }

    public void setDetails(String details) {
        this.Details = details;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        this.Code = code;
    }
}
