/*
 * Builds a query-string fragment that describes the mobile cells the phone reports, at most once
 * per five seconds. describeCells prefers the per-cell list from getAllCellInfo on API 17 and
 * later, and otherwise falls back to the serving cell location plus neighbouring cells. The append
 * helpers each write one "mcc,mnc,area,cell[,signal]" record and join records with '|'. The result
 * is wrapped as "&mobileCell=...&mobileType=...", with '_' before mobileCell when only a
 * diagnostic tag was produced. A throttled call, an empty result or any Throwable yields "", and
 * the last collection time is static state shared by every caller.
 */
package com.priravik.driver.data;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.util.SizeFormatter;
import ru.priravik.tools.CellUtils;

import java.util.List;

public class CellInfoCollector
{
  /**
   * Long.MIN_VALUE means nothing has been collected yet, so the first call always proceeds.
   */
  private static long lastCollectTime = Long.MIN_VALUE;
  
  public static CharSequence describeCells(Context context)
  {
    // elapsedRealtime is monotonic, so changes to the wall clock do not affect the throttle.
    // Example: after a call at 9000 ms, a call at 12000 ms returns "" because 3000 < 5000, and a
    // call at 14000 ms collects again.
    long now = SystemClock.elapsedRealtime();
    long lastTime = lastCollectTime;
    CharSequence result;
    // Collect at most once per 5 seconds
    if ((lastTime != Long.MIN_VALUE) && (now - lastTime < 5000L))
    {
      result = "";
    }
    else
    {
      // The time is stored before collecting, so a call that fails or finds nothing still starts a
      // new five-second window.
      lastCollectTime = now;
      try
      {
        StringBuilder builder = new StringBuilder();
        // result aliases the builder, so everything appended below is what gets returned unless it
        // is replaced with "".
        result = builder;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
        // fallback is true when the output is only a diagnostic tag rather than cell records, and
        // it decides the '_' prefix on mobileCell.
        boolean fallback;
        if (telephonyManager == null)
        {
          // Traced to the end, this gives "&_mobileCell=no_TelMgr&mobileType=Unknown", because a
          // missing manager is reported as network type 0.
          builder.append("no_TelMgr");
          fallback = true;
        }
        else
        {
          List<CellInfo> allCellInfo;
          int count;
          boolean useCellLocation;
          // The assignments inside the condition run only while the earlier tests pass. Only the
          // first 50 entries are read, and an empty list counts as unavailable.
          if ((Build.VERSION.SDK_INT >= 17) && ((allCellInfo = telephonyManager.getAllCellInfo()) != null)
              && ((count = Math.min(allCellInfo.size(), 50)) > 0))
          {
            for (int index = 0; index < count; index++)
            {
              CellInfo cellInfo = allCellInfo.get(index);
              // Null entries and CellInfo subclasses other than these four are skipped.
              if (cellInfo != null) {
                if ((cellInfo instanceof CellInfoGsm))
                {
                  CellInfoGsm gsmInfo = (CellInfoGsm)cellInfo;
                  CellIdentityGsm gsmIdentity = gsmInfo.getCellIdentity();
                  if (gsmIdentity != null)
                  {
                    int mcc = gsmIdentity.getMcc();
                    int mnc = gsmIdentity.getMnc();
                    int lac = gsmIdentity.getLac();
                    int cid = gsmIdentity.getCid();
                    // A cell is dropped only when all four identity fields equal
                    // Integer.MAX_VALUE, which the code treats as absent. A partly known cell is
                    // kept, with MAX_VALUE printed in its missing fields.
                    if ((mcc != Integer.MAX_VALUE) || (mnc != Integer.MAX_VALUE) || (lac != Integer.MAX_VALUE) || (cid != Integer.MAX_VALUE)) {
                      appendCellInfo(builder, gsmInfo.isRegistered(), mcc, mnc, lac, cid, gsmInfo.getCellSignalStrength());
                    }
                  }
                }
                else if ((cellInfo instanceof CellInfoWcdma))
                {
                  CellInfoWcdma wcdmaInfo = (CellInfoWcdma)cellInfo;
                  CellIdentityWcdma wcdmaIdentity = wcdmaInfo.getCellIdentity();
                  if (wcdmaIdentity != null)
                  {
                    int mcc = wcdmaIdentity.getMcc();
                    int mnc = wcdmaIdentity.getMnc();
                    int lac = wcdmaIdentity.getLac();
                    int cid = wcdmaIdentity.getCid();
                    if ((mcc != Integer.MAX_VALUE) || (mnc != Integer.MAX_VALUE) || (lac != Integer.MAX_VALUE) || (cid != Integer.MAX_VALUE)) {
                      appendCellInfo(builder, wcdmaInfo.isRegistered(), mcc, mnc, lac, cid, wcdmaInfo.getCellSignalStrength());
                    }
                  }
                }
                else if ((cellInfo instanceof CellInfoLte))
                {
                  CellInfoLte lteInfo = (CellInfoLte)cellInfo;
                  CellIdentityLte lteIdentity = lteInfo.getCellIdentity();
                  if (lteIdentity != null)
                  {
                    int mcc = lteIdentity.getMcc();
                    int mnc = lteIdentity.getMnc();
                    // For LTE, the tracking area code and cell identity fill the area and cell
                    // slots of the same record shape.
                    int tac = lteIdentity.getTac();
                    int ci = lteIdentity.getCi();
                    if ((mcc != Integer.MAX_VALUE) || (mnc != Integer.MAX_VALUE) || (tac != Integer.MAX_VALUE) || (ci != Integer.MAX_VALUE)) {
                      appendCellInfo(builder, lteInfo.isRegistered(), mcc, mnc, tac, ci, lteInfo.getCellSignalStrength());
                    }
                  }
                }
                else if ((cellInfo instanceof CellInfoCdma))
                {
                  CellInfoCdma cdmaInfo = (CellInfoCdma)cellInfo;
                  CellIdentityCdma cdmaIdentity = cdmaInfo.getCellIdentity();
                  if (cdmaIdentity != null)
                  {
                    // The CDMA identity carries no MCC, so it is taken from CellUtils. The system
                    // id fills the mnc slot, the network id the area slot and the base-station id
                    // the cell slot. A null mcc drops the cell, and "-1" counts as absent.
                    String mcc = CellUtils.getMcc();
                    int systemId = cdmaIdentity.getSystemId();
                    int networkId = cdmaIdentity.getNetworkId();
                    int basestationId = cdmaIdentity.getBasestationId();
                    if ((mcc != null) && ((!"-1".equals(mcc)) || (systemId != Integer.MAX_VALUE) || (networkId != Integer.MAX_VALUE) || (basestationId != Integer.MAX_VALUE))) {
                      appendCellInfoText(builder, cdmaInfo.isRegistered(), mcc, systemId, networkId, basestationId, cdmaInfo.getCellSignalStrength());
                    }
                  }
                }
              }
            }
            // This stays false even when every entry was skipped, so the legacy path is not tried,
            // and an empty builder later turns into "".
            useCellLocation = false;
          }
          else
          {
            useCellLocation = true;
          }
          if (useCellLocation)
          {
            // Older API: serving cell location plus neighboring cells
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if ((cellLocation instanceof GsmCellLocation))
            {
              GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;
              // The operator string is split as three characters of mcc and the next two of mnc.
              // Example: "12345" gives "123" and "45"; "1234" gives "123" and "-1"; "123456" gives
              // "123" and "45"; null or "12" gives "-1" for both.
              String networkOperator = telephonyManager.getNetworkOperator();
              String mnc;
              String mcc;
              if (networkOperator != null)
              {
                int length = networkOperator.length();
                if (length >= 3)
                {
                  mcc = networkOperator.substring(0, 3);
                  if (length < 5) {
                    mnc = "-1";
                  } else {
                    mnc = networkOperator.substring(3, 5);
                  }
                }
                else
                {
                  mnc = "-1";
                  mcc = "-1";
                }
              }
              else
              {
                mnc = "-1";
                mcc = "-1";
              }
              int lac = gsmLocation.getLac();
              int cid = gsmLocation.getCid();
              // The same skip rule as above, with "-1" marking an absent string field.
              if ((!"-1".equals(mcc)) || (!"-1".equals(mnc)) || (lac != Integer.MAX_VALUE) || (cid != Integer.MAX_VALUE)) {
                // appendCellText adds no '|' separator. That is correct here because the builder
                // is still empty on this path, so this is always the first record.
                appendCellText(builder, mcc, mnc, lac, cid);
              }
              // This is set to false even when the record was skipped, so neighbouring cells are
              // still read.
              fallback = false;
            }
            else if ((cellLocation instanceof CdmaCellLocation))
            {
              CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
              String mcc = CellUtils.getMcc();
              int systemId = cdmaLocation.getSystemId();
              int networkId = cdmaLocation.getNetworkId();
              int baseStationId = cdmaLocation.getBaseStationId();
              if ((mcc != null) && ((!"-1".equals(mcc)) || (systemId != Integer.MAX_VALUE) || (networkId != Integer.MAX_VALUE) || (baseStationId != Integer.MAX_VALUE))) {
                // appendCdmaCell converts the system id to text for the mnc slot and writes the
                // record through appendCellText.
                appendCdmaCell(builder, mcc, systemId, networkId, baseStationId);
              }
              fallback = false;
            }
            else
            {
              // For any other location type the tag is the class name (or "null"), '_' and the
              // network type name, for example "null_LTE". fallback stays true, so neighbours are
              // skipped and mobileCell gets the '_' prefix.
              builder.append(cellLocation == null ? "null" : cellLocation.getClass().getSimpleName());
              builder.append('_');
              builder.append(networkTypeName(telephonyManager.getNetworkType()));
              fallback = true;
            }
            if (!fallback)
            {
              List<NeighboringCellInfo> neighboringCells = telephonyManager.getNeighboringCellInfo();
              if (neighboringCells != null)
              {
                // At most 50 neighbours are read.
                int neighborCount = Math.min(neighboringCells.size(), 50);
                if (neighborCount > 0)
                {
                  // mcc and mnc are filled lazily from the operator string at the first usable
                  // neighbour and then reused. Unlike the serving-cell parse, mnc here is
                  // everything after the third character: "1234567" gives "123" and "4567".
                  String mnc = null;
                  String mcc = null;
                  for (int neighborIndex = 0; neighborIndex < neighborCount; neighborIndex++)
                  {
                    NeighboringCellInfo neighbor = neighboringCells.get(neighborIndex);
                    if (neighbor != null)
                    {
                      int networkType = neighbor.getNetworkType();
                      // Neighbours of network type 4 or 0 (CDMA and Unknown in networkTypeName)
                      // are skipped. So is any neighbour whose lac or cid is -1 or MAX_VALUE.
                      if ((networkType != 4) && (networkType != 0))
                      {
                        int lac = neighbor.getLac();
                        int cid = neighbor.getCid();
                        if ((lac != -1) && (lac != Integer.MAX_VALUE) && (cid != -1) && (cid != Integer.MAX_VALUE))
                        {
                          if ((mcc == null) || (mnc == null))
                          {
                            String networkOperator = telephonyManager.getNetworkOperator();
                            if ((networkOperator == null) || (networkOperator.length() < 4)) {
                              // A null operator, or one shorter than four characters, ends the
                              // whole neighbour loop instead of skipping only this neighbour.
                              break;
                            }
                            mcc = networkOperator.substring(0, 3);
                            mnc = networkOperator.substring(3);
                            if ((mcc.equals("-1")) && (mnc.equals("-1"))) {
                              break;
                            }
                          }
                          // Neighbour records never get a '+' prefix. Only the separator
                          // distinguishes them from the serving cell written before them.
                          if (builder.length() > 0) {
                            builder.append("|");
                          }
                          builder.append(mcc);
                          builder.append(',');
                          builder.append(mnc);
                          builder.append(',');
                          builder.append(lac);
                          builder.append(',');
                          builder.append(cid);
                          int rssi = neighbor.getRssi();
                          // An rssi of 99 writes no signal. For types 1 and 2, only values from 0
                          // to 31 are written, through scaleIndex. For types 3, 8 and 10, only
                          // values from -5 to 91 are written, through shiftIndex. Other types get
                          // no signal field.
                          if (rssi != 99) {
                            switch (networkType)
                            {
                            case 1: 
                            case 2: 
                              if ((rssi >= 0) && (rssi <= 31))
                              {
                                builder.append(',');
                                builder.append(SizeFormatter.scaleIndex(rssi));
                              }
                              break;
                            case 3: 
                            case 8: 
                            case 10: 
                              if ((rssi >= -5) && (rssi <= 91))
                              {
                                builder.append(',');
                                builder.append(SizeFormatter.shiftIndex(rssi));
                              }
                              break;
                            default: 
                              break;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          else
          {
            fallback = false;
          }
        }
        // Each insert at index 0 goes in front of the previous one, so the order is reversed.
        // Example: "+1,2,3,4" becomes "mobileCell=+1,2,3,4", then "_mobileCell=..." only if
        // fallback is set, then "&mobileCell=+1,2,3,4" plus "&mobileType=LTE".
        if (builder.length() > 0)
        {
          builder.insert(0, "mobileCell=");
          if (fallback) {
            builder.insert(0, '_');
          }
          builder.insert(0, '&');
          builder.append("&mobileType=" + networkTypeName(telephonyManager == null ? 0 : telephonyManager.getNetworkType()));
        }
        else
        {
          // Nothing was appended, so the caller gets "" even though the throttle window has
          // already restarted.
          result = "";
        }
      }
      catch (Throwable e)
      {
        // Any Throwable, for example a SecurityException from a telephony call made without the
        // needed permission, is turned into "".
        result = "";
      }
    }
    return result;
  }
  
  /**
   * Codes 0 to 10 always get a name. Codes 11 to 15 are named only when the running SDK is at
   * least 8, 9, 11, 11 and 13 respectively. Example: 13 gives "Unknown" on API 10 and "LTE" on API
   * 11. Any other code, including a negative one, gives "Unknown".
   */
  private static String networkTypeName(int networkType)
  {
    String name;
    switch (networkType)
    {
    case 0: 
      name = "Unknown";
      break;
    case 1: 
      name = "GPRS";
      break;
    case 2: 
      name = "EDGE";
      break;
    case 3: 
      name = "UMTS";
      break;
    case 4: 
      name = "CDMA";
      break;
    case 5: 
      name = "EVDO-0";
      break;
    case 6: 
      name = "EVDO-A";
      break;
    case 7: 
      name = "1xRTT";
      break;
    case 8: 
      name = "HSDPA";
      break;
    case 9: 
      name = "HSUPA";
      break;
    case 10: 
      name = "HSPA";
      break;
    default: 
      if (Build.VERSION.SDK_INT >= 8)
      {
        if (networkType == 11)
        {
          name = "iDen";
          break;
        }
        if (Build.VERSION.SDK_INT >= 9)
        {
          if (networkType == 12)
          {
            name = "EVDO-B";
            break;
          }
          if (Build.VERSION.SDK_INT >= 11)
          {
            // The cases in this nested switch return rather than break, because a break would
            // leave only this inner switch and fall through to "Unknown".
            switch (networkType)
            {
            case 13: 
              name = "LTE";
              return name;
            case 14: 
              name = "eHRPD";
              return name;
            default: 
              if ((Build.VERSION.SDK_INT >= 13) && (networkType == 15))
              {
                name = "HSPA+";
                return name;
              }
              break;
            }
          }
        }
      }
      name = "Unknown";
      break;
    }
    return name;
  }
  
  /**
   * The numeric system id is converted to text so that it fills the mnc slot. The record then gets
   * the '+' prefix and the DriverApplication signal that appendCellText writes.
   */
  private static void appendCdmaCell(StringBuilder builder, String mcc, int systemId, int networkId, int baseStationId)
  {
    appendCellText(builder, mcc, String.valueOf(systemId), networkId, baseStationId);
  }
  
  /**
   * The numeric mcc is converted to text so that GSM, WCDMA and LTE cells share the text path that
   * CDMA uses.
   */
  private static void appendCellInfo(StringBuilder builder, boolean registered, int mcc, int mnc, int areaCode, int cellId, CellSignalStrength signalStrength)
  {
    appendCellInfoText(builder, registered, String.valueOf(mcc), mnc, areaCode, cellId, signalStrength);
  }
  
  /**
   * Example: a registered cell ("1", 2, 3, 4, -85 dBm) writes "+1,2,3,4,-85". A following
   * unregistered cell with no strength then adds "|1,2,3,5".
   */
  private static void appendCellInfoText(StringBuilder builder, boolean registered, String mcc, int mnc, int areaCode, int cellId, CellSignalStrength signalStrength)
  {
    if (builder.length() > 0) {
      builder.append("|");
    }
    if (registered) {
      builder.append('+');
    }
    builder.append(mcc);
    builder.append(',');
    builder.append(mnc);
    builder.append(',');
    builder.append(areaCode);
    builder.append(',');
    builder.append(cellId);
    appendSignal(builder, signalStrength);
  }
  
  /**
   * Unlike appendCellInfoText, this always writes '+' and never a separator, so it must only be
   * the first record in the builder.
   */
  private static void appendCellText(StringBuilder builder, String mcc, String mnc, int areaCode, int cellId)
  {
    builder.append('+');
    builder.append(mcc);
    builder.append(',');
    builder.append(mnc);
    builder.append(',');
    builder.append(areaCode);
    builder.append(',');
    builder.append(cellId);
    DriverApplication.appendSignalStrength(builder);
  }
  
  /**
   * A null strength adds nothing, so the record ends at the cell id.
   */
  private static void appendSignal(StringBuilder builder, CellSignalStrength signalStrength)
  {
    if (signalStrength != null)
    {
      builder.append(',');
      builder.append(signalStrength.getDbm());
    }
  }
}
