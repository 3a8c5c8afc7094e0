/*
 * Mutable static settings, including the base URL that back from viewShop reloads.
 */
package ru.priberel.otcommerce.config;

public class AppConfig {
    public static String baseUrl = "http://backend.example/";
    public static String demoSuffix = "_app_demo";
    public static Boolean demoMode = false;
}
