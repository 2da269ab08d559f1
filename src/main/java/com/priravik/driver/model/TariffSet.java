/*
 * Holds the Zone list received through Gson and merges per-zone state from ChatItem targets into
 * it. updateTariffs matches each zone to at most one target by id and copies its messages and
 * three flags. For a zone listed in ids whose state changes, it also resets that zone's cached
 * timestamp in optionsCache to 0 while keeping its options. It records aggregate flags:
 * hasMyTariff reflects the latest call, hasSpecialFlag is only ever set to true, and the static
 * hasFlaggedItems is shared by every instance. fillCollection copies the zones into a caller's
 * collection.
 */
package com.priravik.driver.model;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.priravik.driver.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TariffSet {
    @SerializedName( "c" ) public Zone[] items;
    @SerializedName( "hasAnyMyTariff" ) public boolean hasMyTariff;

    /**
     * Only ever set to true, by updateTariffs.
     */
    public boolean hasSpecialFlag;

    /**
     * Static, so any instance's update sets it for all; nothing here clears it.
     */
    public static boolean hasFlaggedItems;

    public void fillCollection( Collection<Zone> destination ) {
        // The destination is cleared only when there are zones to add, so null or empty items
        // leave its old contents in place.
        if ( destination != null && items != null && items.length > 0 ) {
            destination.clear();
            Collections.addAll( destination, items );
        }
    }

    // Copies the state of the matching targets into the items; returns true if any flag was newly switched on.
    public boolean updateTariffs( ChatItem[] targets, String[] ids, Map<String, Pair<Long, List<Option>>> optionsCache ) {
        boolean s = false;
        if ( items != null && items.length > 0 && targets != null && targets.length > 0 ) {
            // Targets go into a list so each match can be removed; a target then serves at most
            // one zone, and later zones search fewer entries.
            List<ChatItem> buffer = new ArrayList<ChatItem>( targets.length );
            Collections.addAll( buffer, targets );

            // Nulls are removed from the end so indices not yet visited stay valid.
            for ( int i = buffer.size() - 1; i >= 0; i-- )
                if ( buffer.get( i ) == null )
                    buffer.remove( i );

            boolean hasAnyMyTariff = false;
            for ( int i = 0; i < items.length; i++ ) {
                Zone item = items[i];
                if ( item != null ) {
                    String fullMessage = null, shortMessage = null;
                    boolean isFlagged = false, isSpecialNato = false, isSpecialEnto = false;
                    // The search runs from the end, so when two targets share an id, the later one
                    // applies to this zone and the earlier one is left for another zone with that
                    // id.
                    for ( int j = buffer.size() - 1; j >= 0; j-- ) {
                        ChatItem target = buffer.get( j );
                        if ( target.id != null && target.id.equals( item.id ) ) {
                            // A message is taken only if it is not blank and not "0" after
                            // trimming, e.g. " 0 " leaves it null; the untrimmed text is what gets
                            // stored.
                            if ( !TextUtils.isEmpty( target.shortMessage ) ) {
                                String t = target.shortMessage.trim();
                                if ( t.length() > 0 && !"0".equals( t ) ) {
                                    shortMessage = target.shortMessage;
                                }
                            }
                            if ( !TextUtils.isEmpty( target.fullMessage ) ) {
                                String t = target.fullMessage.trim();
                                if ( t.length() > 0 && !"0".equals( t ) ) {
                                    fullMessage = target.fullMessage;
                                }
                            }
                            if ( target.isFlagged() ) {
                                isFlagged = true;
                            }
                            // Type "1" drives myTariff and type "2" drives special.
                            if ( "1".equals( target.type ) ) {
                                isSpecialNato = true;
                            }
                            if ( "2".equals( target.type ) ) {
                                isSpecialEnto = true;
                            }
                            buffer.remove( j );
                            break;
                        }
                    }

                    // Any error in the cache step is ignored, and the zone is still updated below.
                    try {
                        if ( optionsCache != null && CollectionUtils.indexOfItem( ids, item.id ) >= 0 ) {
                            // Compares against the zone's values before they are overwritten
                            // below, which is why this step comes first: any flag that differs or
                            // a changed fullMessage forces a reset.
                            boolean needToResetTime = isFlagged ^ item.flagged || isSpecialNato ^ item.myTariff || isSpecialEnto ^ item.special;
                            if ( !needToResetTime ) {
                                if ( item.fullMessage == null ) {
                                    if ( fullMessage != null ) {
                                        needToResetTime = true;
                                    }
                                } else {
                                    if ( !item.fullMessage.equals( fullMessage ) ) {
                                        needToResetTime = true;
                                    }
                                }
                            }
                            if ( needToResetTime ) {
                                // The entry is replaced with timestamp 0 but keeps its options
                                // list.
                                Pair<Long, List<Option>> pair = optionsCache.get( item.id );
                                optionsCache.remove( item.id );
                                optionsCache.put( item.id, new Pair<Long, List<Option>>( 0L, pair.second ) );
                            }
                        }
                    } catch ( Throwable ignored ) {
                    }

                    // Messages are always overwritten, so a zone with no matching target ends with
                    // null messages and all three flags false.
                    item.fullMessage = fullMessage;
                    item.shortMessage = shortMessage;
                    // The result becomes true only when a flag switches on, e.g. flagged going
                    // from false to true; switching a flag off updates the zone but not the
                    // result.
                    if ( isFlagged ^ item.flagged ) {
                        item.flagged = isFlagged;
                        if ( isFlagged && !s )
                            s = true;
                    }
                    if ( isSpecialNato ^ item.myTariff ) {
                        item.myTariff = isSpecialNato;
                        if ( isSpecialNato && !s )
                            s = true;
                    }
                    if ( isSpecialEnto ^ item.special ) {
                        item.special = isSpecialEnto;
                        if ( isSpecialEnto && !s )
                            s = true;
                    }

                    if ( isFlagged && !hasFlaggedItems )
                        hasFlaggedItems = true;
                    if ( isSpecialEnto && !hasSpecialFlag )
                        hasSpecialFlag = true;
                    if ( isSpecialNato && !hasAnyMyTariff )
                        hasAnyMyTariff = true;
                }
            }
            // Unlike the two sticky flags, hasMyTariff is replaced on each call that has both
            // zones and targets.
            hasMyTariff = hasAnyMyTariff;
        }
        return s;
    }
}
