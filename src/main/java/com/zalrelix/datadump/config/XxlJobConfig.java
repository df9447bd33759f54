/*
 * Registers the XXL-JOB Spring executor bean, set up with the admin address, app name, port and
 * log path taken from properties.
 */
package com.zalrelix.datadump.config;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class XxlJobConfig {

    private static final Logger log = LoggerFactory.getLogger(XxlJobConfig.class);

    /**
     * Address, appname and port have no default, so startup fails if any is missing; logPath
     * defaults to an empty string.
     */
    @Value("${xxl-job.address}")
    String xxlJobAddress;

    @Value("${xxl-job.appname}")
    String xxlJobAppName;

    @Value("${xxl-job.port}")
    Integer xxlJobPort;

    @Value("${xxl-job.logPath:}")
    String xxlJobLogPath;

    @Bean
    public XxlJobSpringExecutor xxlJobExecutor() {
        log.info(">>>>>>>>>>> xxl-job config init.");
        XxlJobSpringExecutor xxlJobSpringExecutor = new XxlJobSpringExecutor();
        xxlJobSpringExecutor.setAdminAddresses(xxlJobAddress);
        xxlJobSpringExecutor.setAppname(xxlJobAppName);
        xxlJobSpringExecutor.setPort(xxlJobPort);
        xxlJobSpringExecutor.setLogPath(xxlJobLogPath);
        return xxlJobSpringExecutor;
    }
}
