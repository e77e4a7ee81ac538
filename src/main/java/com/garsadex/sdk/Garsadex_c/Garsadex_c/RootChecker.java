/*
 * Decides whether the device looks rooted by running five independent checks and OR-ing their
 * results in isRooted, the only public entry point. Three checks spawn shell commands (su and
 * which, getprop, getenforce, getsebool) and scan their output, and one only tests fixed file
 * paths for existence. No state is shared between checks, and each process is destroyed in a
 * finally block once its output has been read.
 */
package com.garsadex.sdk.Garsadex_c.Garsadex_c;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootChecker {
    // 检查 su 命令
    private static boolean checkSuCommand() {
        // Tried in order; output from any of them that contains "su" in any case, such as "which
        // su" printing "/system/bin/su", counts as root.
        String[] commands = {"su", "which su", "/system/xbin/which su"};
        
        for (String command : commands) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command);
                // su with no command is a shell that reads stdin; closing it ends that shell
                // instead of leaving readLine waiting on it.
                process.getOutputStream().close();
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.toLowerCase().contains("su")) {
                        return true;
                    }
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                break;
            } finally {
                // Also on an early return: destroy ends the process and closes its streams.
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return false;
    }

    // 检查常见 su 文件路径
    private static boolean checkSuFiles() {
        String[] paths = {
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/Kinguser.apk",
            "/system/app/MagiskManager.apk"
        };
        
        // File.exists is enough here; the first path found returns true without checking the rest.
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    // 检查 getprop 相关属性
    private static boolean checkGetprop() {
        String[] rootProperties = {
            "ro.secure",
            "ro.debuggable",
            "service.adb.root",
            "service.debuggable",
            "service.adb.tcp.port",
            "persist.sys.usb.config"
        };
        
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            
            String line;
            // Scans the full getprop listing; a property counts only when its value prints exactly
            // as "[1]", or "[0]" for ro.secure (1 is a secure build), so any other value is ignored.
            while ((line = in.readLine()) != null) {
                for (String prop : rootProperties) {
                    // For "ro.debuggable" the searched text is "ro.debuggable]: [1]", and for
                    // "ro.secure" it is "ro.secure]: [0]", matched anywhere in the line.
                    if (line.contains(prop + "]: [" + (prop.equals("ro.secure") ? "0" : "1") + "]")) {
                        return true;
                    }
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    // 检查 getenforce 相关属性 SELinux
    private static boolean checkEnforcing() {
        boolean flag = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getenforce");
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read; getenforce is expected to print a single word
            // such as "Enforcing" or "Permissive".
            String line = bf.readLine();
            if (line != null) {
                // Permissive SELinux is the sign; the comparison ignores case, so "permissive" and
                // "PERMISSIVE" both set the flag.
                if (line.equalsIgnoreCase("Permissive")) {
                    flag = true;
                }
            }
        } catch (IOException e) {
           return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return flag;
    }

    // 检查 getsebool 相关属性 SELinux
    private static boolean checkSelinuxBool() {
        boolean flag = false;
        Process process = null;
        try {
            // With no arguments getsebool lists booleans; any line mentioning "selinux" sets the
            // flag, and the first match stops the scan.
            process = Runtime.getRuntime().exec("getsebool");
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bf.readLine()) != null) {
                if (line.contains("selinux")){
                    flag = true;
                    break;
                }
            }
        } catch (IOException e) {
           return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return flag;
    }


    // 主检测方法，所有检查都会执行
    public static boolean isRooted() {
        // Each result is stored before the OR, so all five checks always run and spawn their
        // processes even when an earlier one already returned true.
        boolean hasSuFiles = checkSuFiles();
        boolean hasSuCommand = checkSuCommand();
        boolean hasRootProp = checkGetprop();
        boolean isPermissive = checkEnforcing();
        boolean hasSelinuxBool = checkSelinuxBool();
        return (hasSuFiles ||
              hasSuCommand ||
              hasRootProp ||
              isPermissive ||
              hasSelinuxBool);
    }
}
