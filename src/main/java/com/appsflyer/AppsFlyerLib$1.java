/*
 * Merges incoming string pairs into a shared attribution map, saves that map as JSON under the
 * "deeplinkAttribution" key while the context is still reachable, then passes it to
 * AppsFlyerLib.access$6700. The error path saves the map unchanged and forwards the message to
 * onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.b {
   private AppsFlyerLib appsFlyerLib;
   private Map attributionData;
   private WeakReference contextRef;

   AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference reference) {
      this.appsFlyerLib = lib;
      this.attributionData = map;
      this.contextRef = reference;
   }

   @Override
   public final void ॱ(Map<String, String> map) {
      // Incoming values overwrite existing keys: a map holding {a:1} merged with {a:2, b:3}
      // becomes {a:2, b:3}.
      Iterator iterator = map.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         this.attributionData.put(key, map.get(key));
      }

      this.saveAttributionData(this.attributionData);
      map = this.attributionData;
      AppsFlyerLib.access$6700(map);
   }

   @Override
   public final void ॱ(String error) {
      // With AppsFlyerLib.ˏॱ null, an error does nothing at all, not even the save.
      if(AppsFlyerLib.ˏॱ != null) {
         this.saveAttributionData(this.attributionData);
         AppsFlyerLib.ˏॱ.onAttributionFailure(error);
      }

   }

   private void saveAttributionData(Map<String, String> map) {
      // The context is held weakly, so once it has been collected the save is skipped silently.
      if(this.contextRef.get() != null) {
         String json = (new JSONObject(map)).toString();
         AppsFlyerLib.access$5100((Context)this.contextRef.get(), "deeplinkAttribution", json);
      }

   }
}
