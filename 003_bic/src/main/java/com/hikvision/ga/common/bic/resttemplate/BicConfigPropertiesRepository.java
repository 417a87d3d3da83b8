/*
 * Loads config.properties from the classpath into one in-memory Properties object when Spring
 * calls afterPropertiesSet, then answers key lookups from it. The per-service getters build keys
 * of the form @bic.<serviceId>.<suffix>, so asking for service svc's ip reads @bic.svc.ip. Load
 * failures are logged rather than thrown, so startup continues and lookups for absent keys return
 * null. getFirstIp separately picks the first entry of a comma-separated value.
 */
package com.hikvision.ga.common.bic.resttemplate;

import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ResourceUtils;

/**
 * BicConfigProperties操作
 *
 */
public class BicConfigPropertiesRepository implements InitializingBean {

    private static final HikGaLogger LOGGER =
            HikGaLoggerFactory.getLogger(BicConfigPropertiesRepository.class);

    /**
     * Prefix shared by all per-service keys; the service ID and a dotted suffix are appended to
     * it.
     */
    private static final String BIC_HEAD = "@bic.";

    /**
     * Filled only by afterPropertiesSet, so getters called before Spring initialises the bean
     * return null.
     */
    private final Properties bicConfigs = new Properties();

    /**
     * 获取配置项的值
     *
     * @param key 配置项key
     * @return 存在返回对应的值，无返回null
     */
    public String getPropertyValue(String key) {
        return bicConfigs.getProperty(key);
    }

    /**
     * 获取服务BIC 后端地址
     *
     * @param serviceId 服务ID
     * @return 服务地址的配置的IP
     */
    public String getPropertyIp(String serviceId) {
        return getPropertyValue(BIC_HEAD + serviceId + ".ip");
    }

    public String getPropertyPort(String serviceId) {
        return getPropertyValue(BIC_HEAD + serviceId + ".port");
    }

    public String getPropertyProtocol(String serviceId) {
        return getPropertyValue(BIC_HEAD + serviceId + ".protocol");
    }

    public String getPropertyContext(String serviceId) {
        return getPropertyValue(BIC_HEAD + serviceId + ".context");
    }


    /**
     * 获取IP
     * (BIC参数获取)
     */
    public String getFirstIp(String ipstr) {
        // Takes the first entry of a comma-separated list, e.g. "a,b" gives "a"; a null argument
        // throws NullPointerException.
        String[] ips = ipstr.split(",");
        if (ips.length == 1) {
            // 如果配置只有一个IP
            return ipstr;
        } else if (ips.length < 1) {
            // Reached when the input is only commas, e.g. ",,", because split drops trailing empty
            // strings and yields an empty array; an empty string instead gives one element and is
            // returned as is.
            return null;
        } else {
            return ips[0];
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        /** 获取config.properties内部的默认bic */
        try {
            /**locate the properties file*/
            final File confFile = ResourceUtils.getFile(ResourceUtils.CLASSPATH_URL_PREFIX
                    + "config.properties");
            // ResourceUtils throws when the resource cannot be resolved to a file on disk, such as
            // inside a jar; that exception lands in the outer catch.
            if (confFile.exists()) {
                /**load the properties*/
                InputStream is = null;
                try {
                    is = new FileInputStream(confFile);
                    bicConfigs.load(is);
                } catch (Exception e) {
                    LOGGER.errorWithErrorCode(CommonErrorCode.RESOURCE_CONFIG_PROPERTIES.getCode(),
                            "config.properties load exception", e);
                } finally {
                    if (null != is) {
                        // Closing in finally releases the stream even when load fails; an
                        // exception from close is caught and logged by the outer handler.
                        is.close();
                    }
                }
            } else {
                LOGGER.errorWithErrorCode(CommonErrorCode.RESOURCE_CONFIG_PROPERTIES.getCode(),
                        "not find config.properties file,filePath:{}", confFile.getPath());
            }
        } catch (Exception e) {
            // Swallows every failure so bean creation succeeds with whatever configuration was
            // loaded.
            LOGGER.errorWithErrorCode(CommonErrorCode.RESOURCE_CONFIG_PROPERTIES.getCode(),
                    "can't find config.properties file", e);
        }
    }
}
