/*
 * Supplies an access token by logging in through SsoService with the username and password from
 * configuration, and returns the token string from the response envelope.
 */
package com.dortavik.rule.management.common.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.rule.management.common.service.RuleUserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RuleUserServiceImpl implements RuleUserService {

  private static final Logger log = LoggerFactory.getLogger(RuleUserServiceImpl.class);

  @Value("${login.username}")
  private String userName;

  @Value("${login.password}")
  private String password;

  @Autowired
  private SsoService ssoService;

  @Override
  public String getAccessToken() {
    // Each call logs in again because no token is kept, and a null response yields null.
    Response<String> response = ssoService.getUserAccessToken(userName, password);
    if(null == response) {
      return null;
    }
    return response.getResponse();
  }
}
