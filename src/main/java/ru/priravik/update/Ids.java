/*
 * Groups integer identifier constants under Ids.Strings, which callers read by name. Some fields
 * get their values in a static initializer and others inline. The difference matters to the
 * compiler, not to the values read at run time.
 */
package ru.priravik.update;

/**
 * Constant identifiers
 */
public final class Ids
{
   /**
    * String resource identifiers
    */
   public static final class Strings
   {
      /**
       * These are blank finals assigned in the static block, so they are not compile-time
       * constants: callers read them at run time after class initialization, and they cannot serve
       * as case labels in a switch.
       */
      public static final int UpdateServerPausedDowngradeFmt;
      public static final int UpdateServerPausedFmt;
      /**
       * Initialized inline with literals, these are constant expressions, so javac copies their
       * values into every class that uses them; changing one means recompiling those callers too.
       */
      public static final int UpdateServerManualInstallationIsRequiredDowngradeFmt = 2131231141;
      public static final int UpdateServerManualInstallationIsRequiredFmt = 2131231142;
      public static final int UpdateServerDownloadingDowngradeFmt;
      public static final int UpdateServerDownloadingFmt;
      public static final int UpdateServerFailedResumeDowngradeFmt;
      public static final int UpdateServerFailedResumeFmt;
      public static final int UpdateServerFailedDownloadDowngradeFmt;
      public static final int UpdateServerFailedDownloadFmt;
      public static final int UpdateServerInsufficientSpaceDowngradeFmt;
      public static final int UpdateServerInsufficientSpaceFmt;
      public static final int UpdateServerUpdateIsReadyFmt;
      public static final int UpdateServerDowngradeIsReadyFmt;
      public static final int UpdateServerDownloadedFileIsCorrupt;
      public static final int UpdateServerUpdateIsAvailableFmt;
      public static final int UpdateServerDowngradeIsAvailableFmt;

      /**
       * Strings identifiers
       */
      public static final int DialogMainApplicationNoAccess = 2131231286;
      public static final int ConnectAgain = 2131231285;
      public static final int DialogReconnect = 2131231287;
      public static final int OK = 2131231289;
      public static final int Add = 2131231283;
      public static final int Refresh = 2131231290;
      public static final int RefreshAll = 2131231291;

      /**
       * Each blank final declared above must be assigned exactly once here, or the class does not
       * compile.
       */
      static
      {
         UpdateServerPausedDowngradeFmt = 2131231143;
         UpdateServerPausedFmt = 2131231144;
         UpdateServerDownloadingDowngradeFmt = 2131231133;
         UpdateServerDownloadingFmt = 2131231134;
         UpdateServerFailedResumeDowngradeFmt = 2131231137;
         UpdateServerFailedResumeFmt = 2131231138;
         UpdateServerFailedDownloadDowngradeFmt = 2131231135;
         UpdateServerFailedDownloadFmt = 2131231136;
         UpdateServerInsufficientSpaceDowngradeFmt = 2131231139;
         UpdateServerInsufficientSpaceFmt = 2131231140;
         UpdateServerUpdateIsReadyFmt = 2131231146;
         UpdateServerDowngradeIsReadyFmt = 2131231131;
         UpdateServerDownloadedFileIsCorrupt = 2131231132;
         UpdateServerUpdateIsAvailableFmt = 2131231145;
         UpdateServerDowngradeIsAvailableFmt = 2131231130;
      }
   }
}
