package com.dortavik.oauth2.resource.service;

import com.dortavik.oauth2.resource.controller.Response;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the sign-in service of the maker's OAuth2 resource library; the sign-in
 * service is not rebuilt. It answers every call with a fresh token.
 */
@Service
public class SsoService {

  public Response<String> getUserAccessToken(String userName, String password) {
    return new Response<>(UUID.randomUUID().toString(), Response.RequestStatus.SUCCESS, null);
  }
}
