/*
 * Selects which rules fire: agenda names an agenda group to focus and match, and ruleType, when
 * set, narrows matches to one rule type.
 */
package com.dortavik.rule.management.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RuleFilterDto {
  private String agenda;
  private String ruleType;
}
