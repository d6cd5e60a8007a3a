/*
 * Runnable that calls its NetworkManager's checkDownload, so the check can be posted or scheduled.
 */
package com.zalletro.sensitivusgauge;

class DownloadCheckTask implements Runnable {
  final NetworkManager owner;

  DownloadCheckTask(NetworkManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.checkDownload();
  }
}
