/*
 * Holds production and test base URLs, the face comparison, bio detection and ID comparison paths,
 * the POST method name, and a standalone bio service URL.
 */
package com.pingan.request.biap.common;

public class ApiConstants {

    public static final String URL_PRODUCT = "https://api.example";
    public static final String URL_TEST = "https://api-stg.example:10030";

    public static final String METHOD_FACE_COMPARE = "/biap/face/v1/comparison";
    public static final String METHOD_BIO = "/biap/face/v1/biodetections";
    public static final String METHOD_ID_COMPARE = "/biap/face/v1.1/idcomparison";

    public static final String POST = "POST";

    public static final String ACE_BIO = "https://face-ai.example/v1/bioland";
}
