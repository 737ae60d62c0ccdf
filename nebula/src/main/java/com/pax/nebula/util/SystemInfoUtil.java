/*
 * Reports the system architecture in two ways. systemBitsCheck returns the JVM's os.arch property,
 * and systemCheck infers 64-bit from Windows environment variables and returns a diagnostic
 * string.
 */
package com.pax.nebula.util;

/**
 * 系统信息工具类
 */
public class SystemInfoUtil {

    // 获取操作系统架构
    public static String systemBitsCheck() {
        String arch = null;
        try {
            arch = System.getProperty("os.arch");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arch;
    }

    // 检测能确定32位与64位操作系统-加强版
    public static String systemCheck() {
        boolean is64bit = false;
        String programFilesX86 = null;
        String arch = null;
        try {
            programFilesX86 = System.getenv("ProgramFiles(x86)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A set ProgramFiles(x86) decides 64-bit without reading PROCESSOR_ARCHITECTURE, so arch
        // then prints as null. Otherwise any value containing "64", such as AMD64, counts as
        // 64-bit.
        if (programFilesX86 != null) {
            is64bit = true;
        } else {
            try {
                arch = System.getenv("PROCESSOR_ARCHITECTURE");
            } catch (Exception e) {
                e.printStackTrace();
            }
            is64bit = arch != null && arch.contains("64");
        }
        // Example: with ProgramFiles(x86) unset and PROCESSOR_ARCHITECTURE set to x86, the result
        // is "is64bit:false programFilesX86:null PA:x86".
        return "is64bit:" + is64bit + " programFilesX86:" + programFilesX86 + " PA:" + arch;
    }
}
