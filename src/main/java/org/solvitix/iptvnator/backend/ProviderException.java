/*
 * Describes a failed provider call, either as an HTTP failure with status and text or as a failure
 * known only by a code, and converts it into a JSON-ready error body.
 */
package org.solvitix.iptvnator.backend;

import java.util.Map;

public class ProviderException extends Exception {
  private static final long serialVersionUID = 1L;

  public final int status;
  public final String statusText;
  public String code;
  public boolean initialResponded;

  public ProviderException(int status, String statusText) {
    super("HTTP " + status + " " + statusText);
    this.status = status;
    this.statusText = statusText;
    this.code = null;
  }

  public ProviderException(String message, String code) {
    super(message);
    this.status = 0;
    this.statusText = null;
    this.code = code;
  }

  /**
   * The code-only constructor sets status 0; a non-positive status passed to the HTTP constructor
   * is treated the same way.
   */
  public boolean hasHttpStatus() {
    return status > 0;
  }

  /**
   * HTTP failures keep their own status. Others become 502, with the code both in the message and
   * as a field, e.g. code "X" gives "Bad Gateway (X)".
   */
  public Map<String, Object> toErrorBody() {
    Map<String, Object> body = Json.object();
    if (hasHttpStatus()) {
      body.put("message", statusText == null ? "Bad Gateway" : statusText);
      body.put("status", status);
      return body;
    }
    body.put("message", code != null ? "Bad Gateway (" + code + ")" : "Bad Gateway");
    body.put("status", 502);
    if (code != null) {
      body.put("code", code);
    }
    return body;
  }
}
