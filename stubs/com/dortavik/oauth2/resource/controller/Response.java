package com.dortavik.oauth2.resource.controller;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stand-in for the response type of the maker's OAuth2 resource library, which no registry
 * serves: the value, its status and a message, as the rule server sends it and the library answers.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {
  private T response;
  private RequestStatus status;
  private String message;

  public enum RequestStatus {
    SUCCESS, FAILURE
  }
}
