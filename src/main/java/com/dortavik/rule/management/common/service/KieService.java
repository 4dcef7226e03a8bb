/*
 * Declares the single entry point that runs rules over a batch of facts, limited by agenda
 * filters.
 */
package com.dortavik.rule.management.common.service;

import com.dortavik.rule.management.common.dto.RuleFilterDto;

import java.util.List;

public interface KieService {
  void fireRulesByListOfFilters(List<Object> objects, List<RuleFilterDto> ruleFilterDtoList);
}
