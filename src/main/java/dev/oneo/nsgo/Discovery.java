/*
 * Bridges framed DNS-SD requests to NsdManager. request reads a key and an operation type, stops
 * whatever ran under that key, then starts an Advertisement or a Browser, each acting as its own
 * platform listener. Every platform callback is reposted to the ui handler, where it updates the
 * operations map, and errors or browse results go back through send as frames built by reply.
 * Browsers queue found instances into a resolution queue shared by every Discovery instance, and
 * resolveNext drains it one at a time. A multicast lock is held while any operation runs, but only
 * on platforms that need it.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.ext.SdkExtensions;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/// Translates DNS-SD advertise and browse requests into `NsdManager` calls and
/// sends the results back as reply frames.
final class Discovery {
   private static final String TAG = "nsgo";
   /**
    * Below API 33 this is 0, so every check against it falls back to the API level alone.
    */
   private static final int T_EXTENSION =
      Build.VERSION.SDK_INT >= 33
         ? SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU)
         : 0;
   /// Android 14 (API 34) or API 33 extension 7 can stop a resolution and
   /// report every host address of a resolved service.
   private static final boolean CAN_STOP_RESOLUTION =
      Build.VERSION.SDK_INT >= 34 || T_EXTENSION >= 7;
   /**
    * Static, so instances queued by every Browser of every Discovery share one queue and at most
    * one resolveService call is outstanding. resolving is that call, and it stays set until its
    * platform callback arrives, even after cancel.
    */
   private static final ArrayDeque<Resolution> pending = new ArrayDeque<>();
   private static Resolution resolving;

   private final Context app;
   private final Handler ui;
   private final BiConsumer<Integer, byte[]> send;
   /**
    * Live operations by key. An entry leaving this map is what marks an operation dead, so late
    * platform callbacks for it are ignored.
    */
   private final Map<Key, Operation> operations = new HashMap<>();
   private NsdManager nsd;
   private WifiManager.MulticastLock multicast;

   Discovery(Context app, Handler ui, BiConsumer<Integer, byte[]> send) {
      this.app = app;
      this.ui = ui;
      this.send = send;
   }

   /// Starts or stops one DNS-SD request.
   ///
   /// Requests are keyed by surface and count; any operation already running
   /// under the same key is stopped first.
   void request(int surface, DataInputStream in) {
      Key key;
      Operation operation = null;
      // If even the key cannot be read, there is nothing to address a reply to, so the failure is
      // only logged.
      try {
         key = new Key(surface, in.readInt());
      } catch (IOException e) {
         Log.w(TAG, "invalid DNS-SD request", e);
         return;
      }
      try {
         int type = in.readUnsignedByte();
         // Stopping first lets a start under a reused key replace the old operation. Type 3 is a
         // bare stop that sends no reply.
         stop(key);
         if (type == 3) return;
         switch (type) {
            case 1:
               operation = new Advertisement(key, readAdvertisement(in));
               break;
            case 2:
               operation = new Browser(key, Protocol.readString(in));
               break;
            default:
               throw new IOException("unknown DNS-SD operation " + type);
         }
         // The manager is fetched lazily and cached. If the service is missing, the catch below
         // turns that into an error reply.
         if (nsd == null) nsd = app.getSystemService(NsdManager.class);
         if (nsd == null) throw new IllegalStateException("network service discovery unavailable");
         // The lock is taken only for the first operation and before the put, so a
         // SecurityException from it leaves the map unchanged.
         if (operations.isEmpty()) acquireMulticast();
         operations.put(key, operation);
         operation.start();
      } catch (IOException | RuntimeException e) {
         // remove(key, operation) drops only this attempt's entry. Then the lock is released if
         // nothing else runs, and the exception text is sent as the error.
         if (operation != null) operations.remove(key, operation);
         releaseMulticastIfIdle();
         reply(key, String.valueOf(e), false, null, null, null);
      }
   }

   void closeSurface(int surface) {
      // Iterates a copy because stop removes entries from the map.
      for (Key key : new ArrayList<>(operations.keySet()))
         if (key.surface == surface) stop(key);
   }

   private void stop(Key key) {
      Operation operation = operations.remove(key);
      if (operation == null) return;
      // The entry is already removed here, so callbacks that follow, such as onServiceUnregistered
      // or onDiscoveryStopped, find the operation dead and send no reply.
      try {
         operation.stop();
      } catch (RuntimeException e) {
         Log.w(TAG, "could not stop Android DNS-SD", e);
      } finally {
         releaseMulticastIfIdle();
      }
   }

   private void acquireMulticast() {
      // This is the same platform test as CAN_STOP_RESOLUTION. On those platforms no lock is
      // taken, multicast stays null and the release does nothing.
      if (T_EXTENSION >= 7 || Build.VERSION.SDK_INT >= 34) return;
      WifiManager wifi = app.getSystemService(WifiManager.class);
      if (wifi == null) return;
      WifiManager.MulticastLock lock =
         wifi.createMulticastLock("nsgo:discovery");
      try {
         lock.acquire();
      } catch (SecurityException e) {
         // Rethrown with the permission named, and request turns it into the error reply.
         throw new SecurityException(
            "Android DNS-SD requires CHANGE_WIFI_MULTICAST_STATE on this device",
            e);
      }
      multicast = lock;
   }

   private void releaseMulticastIfIdle() {
      // Called after every removal, but it releases only once the last operation is gone.
      if (multicast != null && operations.isEmpty()) {
         multicast.release();
         multicast = null;
      }
   }

   private abstract class Operation {
      final Key key;

      Operation(Key key) {
         this.key = key;
      }

      abstract void start();

      abstract void stop();

      boolean live() {
         // True while this object is still the one registered under its key. A newer operation
         // under the same key makes it false.
         return operations.get(key) == this;
      }

      void failed(String error) {
         // remove(key, this) makes failure reports idempotent: only the first one, and only while
         // still registered, sends an error reply.
         if (!operations.remove(key, this)) return;
         releaseMulticastIfIdle();
         reply(key, error, false, null, null, null);
      }
   }

   private final class Advertisement extends Operation
      implements NsdManager.RegistrationListener {
      final NsdServiceInfo service;

      Advertisement(Key key, NsdServiceInfo service) {
         super(key);
         this.service = service;
      }

      @Override
      void start() {
         nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, this);
      }

      @Override
      void stop() {
         nsd.unregisterService(this);
      }

      @Override
      public void onServiceRegistered(NsdServiceInfo info) {
         // A successful registration sends no reply.
      }

      @Override
      public void onRegistrationFailed(NsdServiceInfo info, int reason) {
         // Reposted to the ui handler, as every callback here is, so state changes run in that
         // handler's order.
         ui.post(() ->
            failed("Android DNS-SD registration failed (" + reason + ")"));
      }

      @Override
      public void onServiceUnregistered(NsdServiceInfo info) {
         // Also reached after stop, where failed finds the entry already removed and stays silent.
         ui.post(() -> failed("Android DNS-SD registration ended"));
      }

      @Override
      public void onUnregistrationFailed(NsdServiceInfo info, int reason) {
         Log.w(TAG, "Android DNS-SD unregistration failed (" + reason + ")");
      }
   }

   private final class Browser extends Operation
      implements NsdManager.DiscoveryListener {
      final String type;
      /**
       * instances tracks each found instance, one per name and network, together with its
       * resolution. endpoints counts how many instances resolved to the same name, host and port,
       * so each endpoint is announced once.
       */
      final Map<Instance, Resolution> instances = new HashMap<>();
      final Map<Endpoint, Published> endpoints = new HashMap<>();

      Browser(Key key, String type) {
         super(key);
         this.type = type;
      }

      @Override
      void start() {
         nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, this);
      }

      @Override
      void stop() {
         // Queued and running resolutions for this browser are dropped before discovery stops, so
         // none of their results is published.
         clearInstances();
         nsd.stopServiceDiscovery(this);
      }

      private void clearInstances() {
         instances.clear();
         endpoints.clear();
         pending.removeIf(pendingResolution -> pendingResolution.browser == this);
         // The running resolution is only asked to stop. resolving stays set until its callback
         // runs finish, and resolved then finds the instance gone.
         if (resolving != null && resolving.browser == this)
            resolving.cancel();
      }

      @Override
      void failed(String error) {
         // live is checked before super.failed removes the entry, because a dead browser has
         // already been cleared by stop.
         if (!live()) return;
         super.failed(error);
         clearInstances();
      }

      @Override
      public void onDiscoveryStarted(String serviceType) {
         // Starting to browse sends no reply.
      }

      @Override
      public void onStartDiscoveryFailed(String serviceType, int reason) {
         ui.post(() ->
            failed("Android DNS-SD browsing failed (" + reason + ")"));
      }

      @Override
      public void onDiscoveryStopped(String serviceType) {
         ui.post(() -> failed("Android DNS-SD browsing ended"));
      }

      @Override
      public void onStopDiscoveryFailed(String serviceType, int reason) {
         Log.w(TAG, "Android DNS-SD stop browsing failed (" + reason + ")");
      }

      @Override
      public void onServiceFound(NsdServiceInfo service) {
         ui.post(() -> {
            // Instances without a name, or already tracked on the same network, are ignored, so
            // each is resolved once.
            Instance instance = instanceOf(service);
            if (!live() || instance.name == null
               || instances.containsKey(instance)) return;
            // Queued rather than resolved directly, because resolveNext starts it only when no
            // other resolution is running.
            Resolution resolution = new Resolution(this, instance, service);
            instances.put(instance, resolution);
            pending.addLast(resolution);
            resolveNext();
         });
      }

      @Override
      public void onServiceLost(NsdServiceInfo service) {
         ui.post(() -> {
            Resolution resolution = instances.remove(instanceOf(service));
            if (resolution == null) return;
            // A running resolution is asked to stop and a queued one is dequeued. Either way, its
            // later result is ignored because the instance has left the map.
            if (resolution == resolving) resolution.cancel();
            else pending.remove(resolution);
            // An instance that never resolved was never announced, so there is nothing to
            // withdraw.
            if (resolution.endpoint == null) return;
            Published host = endpoints.get(resolution.endpoint);
            // Reference count: the removal reply goes out only when the last instance sharing this
            // endpoint is lost. For example, the same name, host and port seen on two networks
            // gives one add reply, and a removal only after both are lost.
            if (--host.instances != 0) return;
            endpoints.remove(resolution.endpoint);
            reply(key, "", true, resolution.endpoint, type, host.txt);
         });
      }

      void resolved(Resolution resolution, NsdServiceInfo resolved) {
         // Drops results for instances that were lost, cleared or replaced while resolving.
         if (instances.get(resolution.instance) != resolution) return;
         InetAddress host = resolved == null ? null : addressOf(resolved);
         // A failed or stopped resolution, or one with no address or with port 0, forgets the
         // instance, so a later onServiceFound can queue it again.
         if (host == null || resolved.getPort() == 0) {
            instances.remove(resolution.instance);
            return;
         }
         Endpoint endpoint = new Endpoint(
            resolution.instance.name, host.getHostAddress(), resolved.getPort());
         resolution.endpoint = endpoint;
         Published published = endpoints.get(endpoint);
         // For the first instance at this endpoint, the TXT record is encoded and the add reply
         // sent. Later instances only raise the count, and the first TXT bytes are kept.
         if (published == null) {
            published = new Published(txtBytes(resolved));
            endpoints.put(endpoint, published);
            reply(key, "", false, endpoint, type, published.txt);
         }
         ++published.instances;
      }
   }

   /**
    * An announced endpoint, with the TXT bytes sent in its add reply and reused in its removal
    * reply, plus the number of resolved instances pointing at it.
    */
   private static final class Published {
      final byte[] txt;
      int instances;

      Published(byte[] txt) {
         this.txt = txt;
      }
   }

   private final class Resolution implements NsdManager.ResolveListener {
      final Browser browser;
      final Instance instance;
      final NsdServiceInfo service;
      /**
       * Set once the result is published; onServiceLost uses it to find the shared count.
       */
      Endpoint endpoint;

      Resolution(Browser browser, Instance instance, NsdServiceInfo service) {
         this.browser = browser;
         this.instance = instance;
         this.service = service;
      }

      void start() {
         nsd.resolveService(service, this);
      }

      void cancel() {
         // Without stopServiceResolution the running resolution cannot be stopped. It finishes
         // normally, and resolved discards its result.
         if (!CAN_STOP_RESOLUTION) return;
         try {
            nsd.stopServiceResolution(this);
         } catch (IllegalArgumentException ignored) {
            // The listener is no longer registered with the platform.
         } catch (RuntimeException e) {
            Log.w(TAG, "could not stop Android DNS-SD resolution", e);
         }
      }

      @Override
      public void onResolveFailed(NsdServiceInfo service, int reason) {
         // Every outcome, including failure and stop, ends the resolution, so the queue moves on.
         ui.post(() -> finish(null));
      }

      @Override
      public void onServiceResolved(NsdServiceInfo service) {
         ui.post(() -> finish(service));
      }

      @Override
      public void onResolutionStopped(NsdServiceInfo service) {
         ui.post(() -> finish(null));
      }

      @Override
      public void onStopResolutionFailed(NsdServiceInfo service, int reason) {
         ui.post(() -> finish(null));
      }

      private void finish(NsdServiceInfo result) {
         // Ignores callbacks for anything but the current resolution. Clearing resolving before
         // resolveNext lets the next queued one start.
         if (resolving != this) return;
         resolving = null;
         browser.resolved(this, result);
         resolveNext();
      }
   }

   /// Resolves queued instances one at a time.
   private static void resolveNext() {
      // If start throws, the instance gets a null result, which forgets it, and the loop tries the
      // next entry. resolving is set only after a successful start.
      while (resolving == null && !pending.isEmpty()) {
         Resolution next = pending.removeFirst();
         try {
            next.start();
            resolving = next;
         } catch (RuntimeException e) {
            next.browser.resolved(next, null);
            Log.w(TAG, "Android DNS-SD could not resolve an instance", e);
         }
      }
   }

   private static Instance instanceOf(NsdServiceInfo service) {
      // Below API 33 the network is unknown, so instances are told apart by name alone.
      return new Instance(
         service.getServiceName(),
         Build.VERSION.SDK_INT >= 33 ? service.getNetwork() : null);
   }

   private static InetAddress addressOf(NsdServiceInfo service) {
      // Older runtimes expose a single host address.
      if (!CAN_STOP_RESOLUTION) return service.getHost();
      List<InetAddress> hosts = service.getHostAddresses();
      /// Prefer an IPv4 address, else take the first one published.
      for (InetAddress host : hosts)
         if (host instanceof Inet4Address) return host;
      // An empty list yields null, which resolved treats as a failure.
      return hosts.isEmpty() ? null : hosts.get(0);
   }

   private static NsdServiceInfo readAdvertisement(DataInputStream in)
      throws IOException {
      NsdServiceInfo result = new NsdServiceInfo();
      result.setServiceType(Protocol.readString(in));
      result.setServiceName(Protocol.readString(in));
      result.setPort(in.readInt());
      byte[] attributes = Protocol.readBytes(in);
      // Each entry is a length byte followed by key=value. For example, the bytes 5 a = x y z give
      // end 6, separator 2, key a and value xyz, and offset then jumps to 6.
      for (int offset = 0; offset < attributes.length; ) {
         int end = Byte.toUnsignedInt(attributes[offset++]) + offset;
         if (end > attributes.length)
            throw new IOException("truncated DNS-SD attribute");
         int separator = offset;
         while (separator < end && attributes[separator] != '=') ++separator;
         // Rejects an empty key, which includes a zero-length entry, and an entry with no '='.
         if (separator == offset || separator == end)
            throw new IOException("invalid DNS-SD attribute");
         setAttribute(
            result, new String(
               attributes, offset, separator - offset, StandardCharsets.US_ASCII),
            attributes, separator + 1, end);
         offset = end;
      }
      return result;
   }

   private static void setAttribute(
      NsdServiceInfo info, String key, byte[] bytes, int offset, int end)
      throws IOException {
      /// Values that are not valid UTF-8 need the binary setter, which only
      /// newer runtimes provide.
      CharBuffer text;
      try {
         // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8 lands
         // in the catch.
         text = StandardCharsets.UTF_8.newDecoder().decode(
            ByteBuffer.wrap(bytes, offset, end - offset));
      } catch (CharacterCodingException ignored) {
         if (Build.VERSION.SDK_INT >= 37 || T_EXTENSION >= 22) {
            try {
               // Looked up by reflection. The InvocationTargetException is unwrapped, so the
               // IOException carries the setter's own failure.
               NsdServiceInfo.class
                  .getMethod("setAttribute", String.class, byte[].class)
                  .invoke(info, key, Arrays.copyOfRange(bytes, offset, end));
            } catch (InvocationTargetException e) {
               throw new IOException(
                  "could not set Android DNS-SD TXT attribute",
                  e.getCause());
            } catch (ReflectiveOperationException e) {
               throw new IOException(
                  "could not set Android DNS-SD TXT attribute", e);
            }
            return;
         }
         throw new IOException(
            "Android DNS-SD requires UTF-8 TXT values on this device");
      }
      info.setAttribute(key, text.toString());
   }

   /// Encodes the attributes as length-prefixed TXT strings, skipping any that
   /// do not fit in one.
   private static byte[] txtBytes(NsdServiceInfo service) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      for (Map.Entry<String, byte[]> attribute : service.getAttributes().entrySet()) {
         byte[] key = attribute.getKey().getBytes(StandardCharsets.UTF_8);
         byte[] value = attribute.getValue();
         // For example, key path with a 10-byte value gives size 15: four key bytes, '=' and the
         // value. A null value writes the key alone with no '='. Entries over 255 cannot fit their
         // length byte.
         int size = key.length + (value == null ? 0 : value.length + 1);
         if (size > 255) continue;
         result.write(size);
         result.write(key, 0, key.length);
         if (value != null) {
            result.write('=');
            result.write(value, 0, value.length);
         }
      }
      return result.toByteArray();
   }

   private void reply(
      Key key, String error, boolean removal, Endpoint endpoint, String type,
      byte[] txt) {
      // Frame layout is surface, count and the error string, followed, only when an endpoint is
      // given, by the removal flag, name, type, host, port, TXT length and TXT bytes. Errors carry
      // no endpoint part, and results carry an empty error.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         out.writeInt(key.surface);
         out.writeInt(key.count);
         Protocol.writeString(out, error);
         if (endpoint != null) {
            out.writeBoolean(removal);
            Protocol.writeString(out, endpoint.name);
            Protocol.writeString(out, type);
            Protocol.writeString(out, endpoint.host);
            out.writeInt(endpoint.port);
            out.writeInt(txt.length);
            out.write(txt);
         }
      } catch (IOException e) {
         // Writes go to memory, so an IOException is not expected here.
         throw new AssertionError(e);
      }
      send.accept(40, bytes.toByteArray());
   }

   /**
    * A surface together with the request's count. Equal pairs name the same operation, so a
    * repeated request replaces the old one.
    */
   private record Key(int surface, int count) {}

   private record Instance(String name, Network network) {}

   private record Endpoint(String name, String host, int port) {}
}
