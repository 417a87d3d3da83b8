/*
 * Turns Spring Boot's PropertiesLauncher into a start/stop entry point. main reads the action from
 * the first argument, start creates one shared launcher on first use and launches it with the
 * resolved arguments, and stop ends the JVM. A failed launch is logged and exits with status 1.
 */
package com.hikvision.ga.common;

import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import org.springframework.boot.loader.PropertiesLauncher;

public class JsvcLauncher extends PropertiesLauncher {
    private static HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(JsvcLauncher.class);
    /**
     * Created on the first start call and reused by later calls.
     */
    private static JsvcLauncher jsvcLauncher = null;

    public JsvcLauncher() {
    }

    public static void init(String args[]) {
    }

    public static void start(String args[]) {
        if (jsvcLauncher == null) {
            jsvcLauncher = new JsvcLauncher();
        }
        try {
            // The action word stays in args and is passed on to the launched application along
            // with the rest.
            args = jsvcLauncher.getArgs(args);
            jsvcLauncher.launch(args);
        } catch (Exception ex) {
            LOGGER.errorWithErrorCode(CommonErrorCode.SYSTEM_COMMON_ERROR.getCode(), "start failed , the reason is : {}", ex);
            System.exit(1);
        }
    }

    public static void destroy() {
    }

    /**
     * 启动用,调用此方法才会执行start
     */
    public static void start() {
        String[] args = {"start"};
        start(args);
    }

    public static void stop(String args[]) {
        try {
            // Status 0 ends the JVM, which runs its registered shutdown hooks.
            System.exit(0);
        } catch (Exception ex) {
            LOGGER.info("stop info:{}", ex);
            System.exit(1);
        }
    }

    /**
     * 停止用,调用此方法才会执行stop
     */
    public static void stop() {
        String[] args = {"stop"};
        stop(args);
    }

    /**
     * 第一个实参为动作名称{start|stop},其他情况按start处理
     */
    public static void main(String[] args) {
        try {
            String action;
            // Null or empty args give a null action, which falls to start, as does an unknown word
            // such as {"restart"}.
            if ((args == null) || (args.length <= 0)) {
                action = null;
            } else {
                action = args[0];
            }
            if ("start".equals(action)) {
                start(args);
            } else if ("stop".equals(action)) {
                stop(args);
            } else {
                start(args);
            }
        } catch (Exception ex) {
            LOGGER.info("main info:{}", ex);
            System.exit(1);
        }
    }
}
