package com.dortavik.rule.management.common.service;

/**
 * Declares a single method that supplies an access token string.
 */
public interface RuleUserService {

  String getAccessToken();

}
