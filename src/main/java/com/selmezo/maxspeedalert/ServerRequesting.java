/*
 * Fetches speed tiles from a tile server and uploads recent positions with each request. Speed
 * positions decide when tiles are needed: the current tile and tiles extrapolated along the route
 * are requested when TileManager reports them absent or expired. Raw fixes are queued, and
 * TimedConnection calls timeToSyncWithServer to send them when no tile request is due. Only one
 * request runs at a time, a failure blocks new requests for ten seconds, and the locations of a
 * failed request return to the head of the queue.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerRequesting implements RawLocationListener, SpeedListener {
  /**
   * Ten-second pause after a failure; with lastFailureTime starting at 0 there is no pause at
   * startup.
   */
  private final static int millisCooldownAfterFail = 10000;
  /**
   * Ten-second look-ahead step; addTilesInNextMinute checks 10, 20, 30, 40 and 50 seconds ahead.
   */
  private final static int projectionMilli = 1000 * 10;

  private final static String url = "https://tiles.example/";
  /**
   * The tile server's address, from the preference pref_serverUrl with url as its default.
   */
  private final String serverUrl;

  private final RequestQueue queue;
  private final TimedConnection timedConnection;

  private TileManager tileManager;
  private long lastFailureTime = 0;

  private final TileExtrapolation tileExtrapolation = new TileExtrapolation();
  /**
   * Raw positions waiting for upload, capped at 100 by updateRawPos.
   */
  private final List<Location> locationQueue = new ArrayList<>();

  private boolean isCurrentlyRequesting = false;

  public ServerRequesting(Context context) {
    queue = Volley.newRequestQueue(context);
    serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_serverUrl", url);
    timedConnection = new TimedConnection(context, this);
  }

  public void setTileManager(TileManager tileManager) {
    this.tileManager = tileManager;
  }

  private void doRequest(final Set<TileMeta> metas) {
    addTilesInNextMinute(metas);

    // The queue is copied and cleared, so fixes arriving during the request go into the next one.
    final List<Location> locs = new ArrayList<>(locationQueue);
    locationQueue.clear();
    final byte[] requestData = Marshalling.buildRequest(metas, locs);

    Log.i("SpeedHandler", "Requesting from " + serverUrl + " of " + metas.size() + " tiles, " + locs.size() + " locs.");
    BinRequest request = new BinRequest(serverUrl, requestData, new BinRequest.IBinHandler() {
      @Override
      public void onFailed() {
        Log.i("SpeedHandler", "Failed to retrieve tiles: " + concat(metas) + " sending " + locs.size() + " locations");
        isCurrentlyRequesting = false;
        lastFailureTime = System.currentTimeMillis();
        // Putting the failed batch at index 0 keeps it ahead of fixes queued since, preserving
        // time order.
        locationQueue.addAll(0, locs);
      }

      @Override
      public void onResult(byte[] responseData) {
        Log.i("SpeedHandler", "Succeeded retrieving tiles: " + concat(metas) + " sending " + locs.size() + " locations");
        isCurrentlyRequesting = false;
        handleResult(responseData, metas);
      }
    });
    queue.add(request);
    // This flag blocks further requests through isRequestAllowedNow until one of the callbacks
    // clears it.
    isCurrentlyRequesting = true;
  }

  private void addTilesInNextMinute(Set<TileMeta> requestables) {
    for(int i = projectionMilli; i < 60 * 1000; i += projectionMilli)
    {
      final int projTileId = tileExtrapolation.extrapolatedTile(i);
      // A projected id of 0 is treated as no extrapolation available.
      if(projTileId != 0 && tileManager.isAbsentOrExpired(projTileId)) {
        final TileMeta tileMeta = new TileMeta(projTileId, tileManager.getHash(projTileId));
        if(!requestables.contains(tileMeta)) {
          Log.i("SpeedHandler", "Requesting tile: " + projTileId + "(projected next minute)");
          requestables.add(tileMeta);
        }
      }
    }
  }

  private static String concat(Collection<TileMeta> metas) {
    if (metas.isEmpty())
      return "-";

    StringBuilder sb = new StringBuilder();

    for (TileMeta m : metas) {
      sb.append(",");
      sb.append(m.getTileId());
    }

    // substring(1) drops the leading comma, so tiles 12 and 15 give "12,15".
    return sb.substring(1);
  }

  private void handleResult(byte[] response, Set<TileMeta> requestedTiles) {
    ByteBuffer bb = ByteBuffer.wrap(response);
    // The response is read as little-endian.
    bb.order(ByteOrder.LITTLE_ENDIAN);

    List<Marshalling.TileData> tileDatas;
    try {
      tileDatas = Marshalling.readTiles(bb);
    } catch (BufferUnderflowException e) {
      // A cut-off answer is dropped, so its tiles stay absent and are asked for again.
      Log.e("SpeedHandler", "Failed to read the tiles received", e);
      return;
    }
    for (Marshalling.TileData td : tileDatas) {
      tileManager.addTile(td.tileMeta.getTileId(), td.tileMeta.getHash(), td.tileBuf);
      // Removing each answered tile leaves in the set only the tiles the server did not send back.
      requestedTiles.remove(td.tileMeta);
    }

    for (TileMeta metaNotAnswered : requestedTiles) {
      // A requested tile with no data in the answer is marked up to date in TileManager.
      tileManager.tileIsUpToDate(metaNotAnswered.getTileId());
    }

  }

  public boolean inCooldown() {
    return System.currentTimeMillis() - lastFailureTime < millisCooldownAfterFail;
  }

  public void stop() {
    queue.cancelAll(new RequestQueue.RequestFilter() {
      @Override
      public boolean apply(Request<?> request) {
        return true;
      }
    });
    timedConnection.cancel();
  }

  @Override
  public void updateRawPos(Location location) {
    locationQueue.add(location);
    // Drops the oldest fixes so that at most 100 stay queued.
    while (locationQueue.size() > 100) {
      locationQueue.remove(0);
    }
    // The timer starts only when none is pending, so a steady flow of fixes does not keep pushing
    // the sync back.
    if(!timedConnection.isOutStanding()) {
      timedConnection.startTimeout();
    }
  }

  public void timeToSyncWithServer() {
    Log.i("SpeedHandler", "Triggered server request from Timed Connection Service");
    if(!locationQueue.isEmpty() && isRequestAllowedNow()){
      // Starts with an empty tile set, but doRequest still adds any projected tiles that are
      // absent or expired.
      doRequest(new HashSet<TileMeta>());
    }
  }

  public boolean isRequestAllowedNow() {
    return !isCurrentlyRequesting && !inCooldown();
  }

  @Override
  public void updateSpeedPos(SpeedPos speedPos) {
    // Positions are used only while GPS status is Working.
    if (speedPos.getGpsStatus() != LocationProcessing.GpsStatus.Working) {
      return;
    }

    // Extrapolation is fed before the request check, so it keeps tracking positions while a
    // request is running or in cooldown.
    tileExtrapolation.newPos(speedPos);

    if (!isRequestAllowedNow()) return;

    final Set<TileMeta> requestables = new HashSet<>();

    final int tileId = Tiling.TileId(speedPos.getPos());

    if (tileManager.isAbsentOrExpired(tileId)) {
      Log.i("SpeedHandler", "Requesting tile: " + tileId + "(current)");
      requestables.add(new TileMeta(tileId, tileManager.getHash(tileId)));
    }

    final int projTileId = tileExtrapolation.extrapolatedTile(projectionMilli);
    // The projected tile is skipped when it equals the current tile.
    if(projTileId != 0 && projTileId != tileId && tileManager.isAbsentOrExpired(projTileId)) {
      Log.i("SpeedHandler", "Requesting tile: " + projTileId + "(projected)");
      requestables.add(new TileMeta(projTileId, tileManager.getHash(projTileId)));
    }

    if (!requestables.isEmpty()) {
      // The pending timed sync is cancelled because this request carries the queued locations
      // anyway.
      timedConnection.cancel();
      doRequest(requestables);
    }
  }
}
