/*
 * Small file helpers built around param.txt. save writes a string, replacing any existing file.
 * read joins the file's lines and decodes them from hex text into a string. getProOrJarPath picks
 * the folder for param.txt depending on whether webservice.jar is present in the working
 * directory. I/O errors are logged and turned into false or an empty string instead of being
 * thrown.
 */
package com.pax.nebula.util;

import com.pax.nebula.mqtt.MqttManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    /**
     * 保存字符串为配置文件
     *
     * @param filePath 文件路径
     * @param data     文件内容
     * @return
     */
    public static synchronized boolean save(String filePath, String data) {
        // Synchronized on the class, so concurrent saves cannot interleave their delete, create
        // and write steps; read is not synchronized.
        try {
            File file = new File(filePath);
            if (file.exists()) {//文件存在 就删除重建
                // The delete result is not checked, and the FileWriter below truncates the file
                // anyway.
                file.delete();
            }
            file.createNewFile();
            try (FileWriter outs = new FileWriter(filePath)) {
                outs.write(data);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.d("FileUtils--" + e.getMessage());
            return false;
        }
    }

    /**
     * 读取配置文件并转字符串返回
     *
     * @param filePath 文件路径
     * @return
     */
    public static String read(String filePath) {
        String line = null;
        StringBuffer sb = new StringBuffer();
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped, so hex text split across lines is joined before
                    // decoding. For example, lines "4142" and "43" become "414243".
                    sb.append(line);
                }
                return ConvertUtils.bytes2String(ConvertUtils.hexString2Bytes(sb.toString()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.d("FileUtils--" + e.getMessage());
            return "";
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 文件路径
     * @return
     */
    public static boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }


    /**
     * 获取pro或jar部署步骤的配置文件保存路径
     *
     */
    public static String getProOrJarPath() {
        String jarPath = "";
        try {
            // A relative path, so it is resolved against the process's current working directory.
            File jarFile = new File("webservice.jar");
            if (jarFile.exists()) {
                jarPath = jarFile.getAbsolutePath();
            }
            LogUtil.d("FileUtils,getProOrJarPath--" + jarPath);
            String classesPath = "";
            // Example: /opt/app/webservice.jar gives the folder /opt/app/ and the config file
            // /opt/app/param.txt.
            if (jarPath.endsWith(".jar")) {
                classesPath = jarPath.substring(0, jarPath.lastIndexOf("webservice.jar"));
            } else {
                // Without the jar, the class loader's root resource folder is used. If that
                // resource is null, the exception is caught below and "" is returned.
                classesPath = new File(MqttManager.class.getClassLoader().getResource("").toURI()).getPath() + File.separator;
            }
            String configFile = classesPath + "param.txt";
            System.out.println("param.txt 路径: " + configFile);
            return configFile;
        } catch (Exception e) {
            LogUtil.e("FileUtils--" + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }
}
