package com.zalletro.sensitivusgauge;

/**
 * Its only work is the owner's download check.
 */
class ConnectTask implements Runnable {
  final NetworkManager owner;

  ConnectTask(NetworkManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.checkDownload();
  }
}
