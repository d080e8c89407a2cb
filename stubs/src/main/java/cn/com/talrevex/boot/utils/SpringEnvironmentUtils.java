package cn.com.talrevex.boot.utils;

import java.util.Arrays;

/**
 * Stand-in for the environment helper of an outside library that no registry serves: tells the
 * environment from the active profile, the system property spring.profiles.active or else the
 * variable SPRING_PROFILES_ACTIVE.
 */
public final class SpringEnvironmentUtils {

    private SpringEnvironmentUtils() {
    }

    public static boolean isProdEnv() {
        return isActive("prod");
    }

    public static boolean isDevEnv() {
        return isActive("dev");
    }

    public static boolean isTestEnv() {
        return isActive("test");
    }

    public static boolean isPreEnv() {
        return isActive("pre");
    }

    private static boolean isActive(String profile) {
        String active = System.getProperty("spring.profiles.active", System.getenv("SPRING_PROFILES_ACTIVE"));
        return active != null && Arrays.stream(active.split(",")).map(String::trim).anyMatch(profile::equals);
    }
}
