/*
 * Runnable that calls its NetworkManager's checkUpload when run.
 */
package com.zalletro.sensitivusgauge;

class UploadCheckTask implements Runnable {
  final NetworkManager owner;

  UploadCheckTask(NetworkManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.checkUpload();
  }
}
