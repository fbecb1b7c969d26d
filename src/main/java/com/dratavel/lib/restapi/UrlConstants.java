/*
 * Numbers each server endpoint with an int request code and gives its path below /rest/docs.
 * NetworkController.getUrl pairs each code with one path and appends it to the chosen API base.
 */
package com.dratavel.lib.restapi;

public interface UrlConstants {

    /**
     * Codes run from 2 to 27 with no gaps and must stay distinct, because getUrl uses them as
     * switch case labels and a duplicate would not compile.
     */
    int GET_ANSWER = 5;
    int PUT_OCPM_REG = 6;
    int GET_OCPM_CHECKREG = 7;
    int GET_ISREGISTERED = 8;
    int GET_REGISTER = 9;
    int GET_MSGS = 10;
    int GET_CATS = 11;
    int GET_CATCONFIRM = 12;
    int GET_CAL = 13;
    int GET_LICENSE = 14;
    int GET_MODEL = 15;
    int PUT_SEND_NOTIFICATION = 16;
    int GET_DETECT = 17;
    int PUT_CLEAR_DATA = 18;
    int GET_HASACCESSLOGIN = 19;
    int GET_RESETACCESSLOGIN = 20;
    int PUT_SETACCESSPASSWORD = 21;
    int PUT_SETEMAIL = 22;
    int GET_SELECTIONS = 23;
    int PUT_TAGS = 24;
    int GET_APPS = 25;
    int PUT_CLEAR_TAGS = 26;
    int PUT_DIAG = 27;

    int GET_PASSWORD = 3;
    int PUT_SAVE_PASSWORD = 2;

    int GET_DOC = 4;

    /**
     * Each path begins with a slash because the bases it is appended to end without one; for
     * example, the gateway base plus URL_GET_APPS gives .../gwapi/rest/docs/appsV7.
     */
    String URL_CHECK_ANSWER = "/rest/docs/checkAnswerV7";
    String URL_PUT_OCPM_REG = "/rest/docs/ocpmRegisterV7";
    String URL_GET_OCPM_CHECKREG = "/rest/docs/ocpmCheckRegV7";
    String URL_GET_ISREGISTERED = "/rest/docs/isregisteredV7";
    String URL_GET_REGISTER = "/rest/docs/registerV7";
    String URL_GET_MSGS = "/rest/docs/msgsV7";
    String URL_GET_CATS = "/rest/docs/categoriesV7";
    String URL_GET_CATCONFIRM = "/rest/docs/catconfirmV7";
    String URL_GET_GCAL = "/rest/docs/gcalV7";
    String URL_GET_LICENSE = "/rest/docs/licenceV7";
    String URL_GET_MODEL = "/rest/docs/modelV7";
    String URL_PUT_SEND_NOTIFICATION = "/rest/docs/sendNotificationV7";
    String URL_GET_DETECT = "/rest/docs/detectAppV7";
    String URL_PUT_CLEAR_DATA = "/rest/docs/clearDataV7";
    String URL_GET_HASACCESSLOGIN = "/rest/docs/hasAccessLoginV7";
    String URL_GET_RESETACCESSLOGIN = "/rest/docs/resetAccessLoginV7";
    String URL_PUT_SETACCESSPASSWORD = "/rest/docs/setPasswordEmailV7";
    String URL_PUT_SETEMAIL = "/rest/docs/setEmailV7";
    String URL_GET_SELECTION = "/rest/docs/selectionsV7";
    String URL_PUT_TAGS = "/rest/docs/tagsV7";
    String URL_GET_APPS = "/rest/docs/appsV7";
    String URL_PUT_CLEAR_TAGS = "/rest/docs/clearTagV7";
    String URL_PUT_DIAG = "/rest/docs/diagV7";

    String URL_LOGIN = "/rest/docs/loginDetailsV7";

    String URL_SAVE_PASSWORD = "/rest/docs/setPasswordQuestionAnswerDetailsV7";

    String URL_DOC = "/rest/docs/getdocV7";

    String DOC_KEY_OTK = "docsotk";
    String DOC_KEY_LOGIN = "docslogin";
    String DOC_KEY_LICENSE = "license";
}
