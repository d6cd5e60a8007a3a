package com.zalletro.sensitivusgauge;

/**
 * Its only work is the owner's upload check.
 */
class DisconnectTask implements Runnable {
  final NetworkManager owner;

  DisconnectTask(NetworkManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.checkUpload();
  }
}
