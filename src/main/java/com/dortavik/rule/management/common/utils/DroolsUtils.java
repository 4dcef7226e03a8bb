/*
 * Writes info log entries, tagged with a shared marker, naming the Drools rule whose consequence
 * supplied the KnowledgeHelper, with an optional message.
 */
package com.dortavik.rule.management.common.utils;

import org.drools.core.spi.KnowledgeHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DroolsUtils {

  private static final Logger log = LoggerFactory.getLogger(DroolsUtils.class);
  private static final Marker marker = MarkerFactory.getMarker("DROOLS UTILS");

  private DroolsUtils() {
    // Throwing here blocks instances even when the constructor is reached by reflection.
    throw new IllegalAccessError("common utility class");
  }

  public static void log(final KnowledgeHelper knowledgeHelper, final String message) {
    // The rule name comes from the helper, so callers pass only the message.
    log.info(
        marker, "{} triggered message : {}", knowledgeHelper.getRule().getName(), message);
  }

  public static void log(final KnowledgeHelper knowledgeHelper) {
    log.info(marker, "{} triggered", knowledgeHelper.getRule().getName());
  }

}
