/*
 * Declares fetching the rule definitions that belong to a client id.
 */
package com.dortavik.rule.management.common.service;

import com.dortavik.rule.management.common.dto.RuleDto;

import java.util.List;

public interface RuleEngineTriggerService {

  List<RuleDto> getRules(String clientId);
}
