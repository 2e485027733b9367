/*
 * Holds device status fields decoded from boot record packets and drives a firmware upgrade one
 * page at a time. initUpgrade queues bootloader entry and four page tasks. buildTask fills each
 * upgrade task with either an info command or the current firmware page. parseResponse reacts to
 * the device's replies, and auto moves on to the next page or leaves the bootloader. The firmware,
 * loaded and lastPageIdx fields connect these steps, and load resumes an interrupted upgrade from
 * lastPageIdx.
 */
package ctrl;

import ctrl.tasks.ComTask;
import ctrl.tasks.ComUpgradeTask;
import ctrl.tasks.Packet;
import ctrl.tasks.TaskId;

import java.io.File;
import java.util.List;

import util.Common;
import util.Settings;
import util.Time;
import util.XPrintF;

/**
 * Holds modem info and performs the firmware upgrade
 */
public class UpgradeInfo
{
  MAIN main;
  public Firmware firmware;
  public int connectionIdx = -1;
  public boolean loaded = false;

  public long tim_ms;
  public long rtc_s;
  public long boot_sig;
  public long boot_ver;
  public long dev_id;
  public long lastPageIdx;
  public long lastPageTime;
  public long csq;
  public long cops;

  public long chipSigId[];
  public long boot_rec[];

  File upgradeFile = null;

  public UpgradeInfo(MAIN main) {
    this.main = main;
    // The configured firmware path is kept only if that file exists; otherwise upgradeFile stays
    // null until load or initUpgrade supplies one.
    if (Settings.firmwareFile!=null && Settings.firmwareFile.length()>0) {
      upgradeFile = new File(Settings.firmwareFile);
    }
    if (upgradeFile!=null && !upgradeFile.exists())
      upgradeFile = null;
  }

  public void parseBootrecExt(Packet packet) {
    main.upgradeInfo = packet.decodeBootrecExt(main.upgradeInfo);
  }

  public void print() {
    // Uptime is shown as days hh:mm:ss.mmm; for example, tim_ms=90061001 gives sec=90061 and
    // prints "1 01:01:01.001".
    long sec = tim_ms / 1000;
    String s = String.format("%d %02d:%02d:%02d.%03d", sec / 86400, sec % 86400 / 3600, sec % 3600 / 60, sec % 60, tim_ms % 1000);

    // The page index and page time are printed only when lastPageTime is nonzero; otherwise blanks
    // are shown.
    XPrintF.xprintfn(Common.colorGreen, "dev:%08x  boot:%08x  bsig:%08x \npgIdx:%s  pgTime:%s", dev_id, boot_ver, boot_sig, (lastPageTime!=0)?lastPageIdx:"", (lastPageTime!=0)?Time.sec2TimeDate(lastPageTime,2000):"-");
    XPrintF.xprintfn(Common.colorGreen, "%s  uptime:%s  csq:%d  cops:%d", Time.sec2TimeDate(rtc_s, 2000), s, csq, cops);
    if (chipSigId!=null)
      XPrintF.xprintfn(Common.colorOrange, "uniq id: %08x %08x %08x", chipSigId[0], chipSigId[1], chipSigId[2]);
    else
      XPrintF.xprintfn(Common.colorOrange, "NULL");
  }

  public void load(int pageIdx) {
    XPrintF.xprintfn("Upgrade file: %s\n", upgradeFile);
    // If no file is chosen but the device reports a page already written, settings are reloaded so
    // the saved path can be used to resume.
    if (upgradeFile==null && lastPageIdx>0) {
      Settings.load();
      if (Settings.firmwareFile!=null && Settings.firmwareFile.length()>0) {
        upgradeFile = new File(Settings.firmwareFile);
      }
      XPrintF.xprintfn(Common.colorMagenta, "From settings %s", Settings.firmwareFile);
    }

    firmware = new Firmware();
    // After a successful read, the absolute path is saved for later sessions, and loaded switches
    // buildTask from the info command to sending pages.
    if (firmware.readFile(upgradeFile)) {
      Settings.firmwareFile = upgradeFile.getAbsolutePath();
      Settings.save();
      firmware.firstPage();

      XPrintF.xprintfn(Common.colorRed, "Firmware loaded, pages: %d", firmware.filePages);
      loaded = true;
    }
    // To resume, the device's lastPageIdx is offset by Firmware.FIRST_PAGE before being marked as
    // the last complete flash page, and auto then picks the next step.
    if (lastPageIdx>0 && firmware.nextPage()) {
      firmware.setLastComplete((int) lastPageIdx + Firmware.FIRST_PAGE);
      XPrintF.xprintfn(Common.colorRed, "Resume from page %d", firmware.flashPageIdx);
      auto();
    }
  }

  public UpgradeInfo initUpgrade() {
    // Clearing loaded makes the first page task send the info command. If the panel has no file
    // selected, the method returns null and queues nothing.
    loaded = false;
    upgradeFile = main.mainPanel.upgradePanel.getFile();
    if (upgradeFile==null) {
      return null;
    }

    System.out.println("update page");
    main.comEngine.queueTask(TaskId.ENTER_BOOTLOADER);
    System.out.println("update page");
    main.comEngine.queueTask(TaskId.UPGRADE_PAGE);
    System.out.println("update page");
    main.comEngine.queueTask(TaskId.UPGRADE_PAGE);
    System.out.println("update page");
    main.comEngine.queueTask(TaskId.UPGRADE_PAGE);
    System.out.println("update page");
    main.comEngine.queueTask(TaskId.UPGRADE_PAGE);

    return this;
  }

  public void buildTask(ComUpgradeTask task) {
    // The timeout depends on whether the channel is TCP or serial.
    task.setTimeout(main.chTCP() ? ComTask.TIMEOUT_TCP : ComTask.TIMEOUT_COM);

    if (!this.loaded) {
      XPrintF.xprintfn(Common.colorRed, "Reset upgrade");
      // When the firmware is not loaded, the upgrade info command is sent with a zero argument
      // instead of page data.
      task.addOutPacket(Packet.buildBootloaderCommandExt(ComUpgradeTask.UPGRADE_INFO_CMD, 0x00000000L));
    } else {
      XPrintF.xprintfn(Common.colorRed, "Sending flash page idx %d, file page idx %d, total file pages %d", main.upgradeInfo.firmware.flashPageIdx, Firmware.flash2FilePageIdx(main.upgradeInfo.firmware.flashPageIdx), main.upgradeInfo.firmware.filePages);

      List<Integer> bodyList = main.upgradeInfo.firmware.getPage();
      System.out.println(bodyList);
      // Over TCP, the page first goes through scramblePage and the packet is built with the
      // scrambled flag set.
      boolean scrambled = main.chTCP();
          if (scrambled)
            bodyList = main.upgradeInfo.scramblePage(bodyList);
          task.addOutPacket(Packet.buildPacket(Packet.Type.UpgradePage, bodyList, scrambled));
    }
  }
  public List<Integer> scramblePage(List<Integer> page) {
    long bef = Common.buildLong(page, 0);
    long aft = Common.buildLong(page, 0);

    XPrintF.xprintfn("\n\n%08x >> %08x", bef, aft);

    return page;
  }

  public void auto()
  {
    // Without loaded firmware there is no page to advance to, so nothing is queued.
    if (firmware==null) {
      XPrintF.xprintfn("firmware null!");
      return;
    }

    // When no pages remain, EXIT_BOOTLOADER is queued, but only in autoUpgrade mode; in manual
    // mode neither branch queues a task.
    if (!firmware.nextPage()) {
      XPrintF.xprintfn(Common.colorRed, "Upgrade complete");
      if (main.autoUpgrade)
        main.comEngine.queueTask(TaskId.EXIT_BOOTLOADER);
    } else {
      XPrintF.xprintfn("next page");
      if (main.autoUpgrade)
        main.comEngine.queueTask(TaskId.UPGRADE_PAGE);
    }
  }

  public void parseResponse(Packet packet) {

    Packet.Type type = packet.getType();
    // A boot record reply updates the device status and, in auto mode, starts page sending. An Ok
    // reply advances to the next page.
    if (type == Packet.Type.BootRecordExt) {
      main.upgradeInfo.parseBootrecExt(packet);
      if (main.autoUpgrade)
        main.comEngine.queueTask(TaskId.UPGRADE_PAGE);
    } else if (type == Packet.Type.Ok) {
      XPrintF.xprintfn(Common.colorRed, "Page written ok!");
      auto();
    } else if (type == Packet.Type.Error) {
      // Errors are only logged and no task is queued, so the upgrade stops here.
      XPrintF.xprintfn(Common.colorRed, "Error! " + packet.getError().name());
    } else {
      XPrintF.xprintfn(Common.colorRed, "Unrecognized response!");
    }
  }
}
