/*
 * Builds a partner SOAP connection to the target org from the TARGET_ORG_ rows of org_config, with
 * one URL for login and service calls. It then makes one getUserInfo call, so a bad login or
 * endpoint fails here and not on first use.
 */
package com.zalrelix.datadump.config;

import com.zalrelix.datadump.mapper.CustomMapper;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SalesforceTargetConnect {

    private static final Logger log = LoggerFactory.getLogger(SalesforceTargetConnect.class);
      
    
    @Resource
    private CustomMapper customMapper;

    public PartnerConnection createConnect(){


    		try {
	        	List<Map<String, Object>> orgConfigs = customMapper.list("code,value", "org_config", null);
	        	Map<String, String> map = new HashMap<String, String>();
	        	// The last matching row wins for a repeated code; the password is cast, not
	        	// converted, so a non-text value throws ClassCastException, which the catch below
	        	// does not handle.
	        	for (Map<String, Object> map2 : orgConfigs) {
	        		if("TARGET_ORG_URL".equals(map2.get("code"))) {
	        			map.put("url", (String)map2.get("value"));
	        		}
	        		if("TARGET_ORG_USERNAME".equals(map2.get("code"))) {
	        			map.put("username", (String)map2.get("value"));
	        		}
	        		if("TARGET_ORG_PASSWORD".equals(map2.get("code"))) {
	        			map.put("password", (String)map2.get("value"));
	        		}
				}
	        	
	            String username = map.get("username");
	            ConnectorConfig config = new ConnectorConfig();
	            config.setUsername(username);
	            config.setPassword(map.get("password"));
				String url = map.get("url");
				config.setAuthEndpoint(url);
	            config.setServiceEndpoint(url);
	            //超时连接
	            config.setConnectionTimeout(60 * 60 * 1000);
	            // Both timeouts are 60 * 60 * 1000 ms, one hour.
	            config.setReadTimeout(60 * 60 * 1000);
	            PartnerConnection connection = new PartnerConnection(config);
	            //验证连接>>>>>>>>>>>>>>>>>>>>>>>
	            connection.getUserInfo().getOrganizationId();
                //验证连接>>>>>>>>>>>>>>>>>>>>>>>
	             return connection;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}

    	 // Returned when building the connection or the check call throws ConnectionException,
    	 // after its stack trace is printed.
    	 return null;

    }
}
