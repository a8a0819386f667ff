/*
 * Read-only view of a base verification request: info system, session id and title.
 */
package ru.obretec.ebs.sdk;

public interface EbsVerificationRequestView {

  String getInfoSystem();

  String getSessionId();

  String getTitle();
}
