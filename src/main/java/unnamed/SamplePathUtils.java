/*
 * Finds and collects samples (SetInfo). Volume targets hold one directly, and pan targets hold
 * them through the first count modifiers of each modifier group; both are reached through
 * sequencer patterns, snapshot slots or track sets. The has methods stop at the first embedded
 * path, and the collect methods gather the targets or modifiers whose sample is embedded. The
 * gather methods fill a path-to-sample LinkedHashMap in visit order, where the first sample seen
 * for a path wins. They then pass the map through removeConflictingSamples and return the
 * remaining values as a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class SamplePathUtils {
   /** @category Sample **/
   public static boolean hasEmbeddedPath(VolumeTarget target) {
      // A track with no sample (sample null: a new project's tracks) has no embedded path.
      return target.sample != null && EmbeddedSamples.isEmbedded(target.sample.path);
   }
   
   /** @category Sample **/
   public static boolean hasEmbeddedPathInGroup(PanTarget target) {
      // Only the first count entries of each group's items are read. Slots beyond count are
      // ignored, and modifiers without a sample are skipped.
      ModifierGroup[] groups = target.modifierGroups;
      for (ModifierGroup group : groups) {
         Modifier[] items = group.items;
         int count = group.count;
         for (int index = 0; index < count; ++index) {
            Modifier modifier = items[index];
            if (modifier.sample != null && EmbeddedSamples.isEmbedded(modifier.sample.path)) {
               return true;
            }
         }
      }
      return false;
   }
   
   /** @category Sample **/
   public static boolean hasEmbeddedPathInArrays(Sequencer[] volumeSequencers, Sequencer[] panSequencers) {
      // Every pattern of every sequencer is scanned, and the method returns true at the first
      // embedded path. Volume sequencers' patterns must be DeviceSlot and pan sequencers' patterns
      // ChannelDevice, or the cast throws.
      for (Sequencer sequencer : volumeSequencers) {
         CopySource[] patterns = sequencer.getPatterns();
         for (CopySource pattern : patterns) {
            DeviceSlot slot = (DeviceSlot)pattern;
            VolumeTarget target = slot.volumeTarget;
            if (hasEmbeddedPath(target)) {
               return true;
            }
         }
      }

      for (Sequencer sequencer : panSequencers) {
         CopySource[] patterns = sequencer.getPatterns();
         for (CopySource pattern : patterns) {
            ChannelDevice device = (ChannelDevice)pattern;
            PanTarget target = device.panTarget;
            if (hasEmbeddedPathInGroup(target)) {
               return true;
            }
         }
      }
      return false;
   }
   
   /** @category Sample **/
   public static boolean hasEmbeddedPathAtIndex(Sequencer[] volumeSequencers, Sequencer[] panSequencers) {
      // Unlike hasEmbeddedPathInArrays, only each sequencer's active pattern is checked.
      for (Sequencer sequencer : volumeSequencers) {
         DeviceSlot slot = (DeviceSlot)sequencer.getPatterns()[sequencer.getActivePatternIndex()];
         VolumeTarget target = slot.volumeTarget;
         if (hasEmbeddedPath(target)) {
            return true;
         }
      }

      for (Sequencer sequencer : panSequencers) {
         ChannelDevice device = (ChannelDevice)sequencer.getPatterns()[sequencer.getActivePatternIndex()];
         PanTarget target = device.panTarget;
         if (hasEmbeddedPathInGroup(target)) {
            return true;
         }
      }
      return false;
   }
   
   /** @category Sample **/
   public static void removeConflictingSamples(LinkedHashMap samples) {
      // Maps each accepted sample path to its content key: the embedded content key for an
      // embedded path, or the path itself for any other path.
      HashMap contentKeys = new HashMap();

      // Removes one embedded duplicate per pass and starts over until none is left
      while(true) {
         contentKeys.clear();
         String duplicatePath = null;
         Iterator iterator = samples.values().iterator();

         while(iterator.hasNext()) {
            SetInfo info = (SetInfo)iterator.next();
            String path = info.path;
            boolean embedded = EmbeddedSamples.isEmbedded(path);
            String contentKey;
            if (embedded) {
               contentKey = EmbeddedSamples.contentKey(path);
            } else {
               contentKey = path;
            }
            // Non-embedded paths, and embedded paths whose content key is not yet taken, are
            // accepted. Only an embedded path whose key is already taken goes on to the content
            // comparison.
            if (!embedded || !contentKeys.containsValue(contentKey)) {
               contentKeys.put(path, contentKey);
               continue;
            }

            Set entries = contentKeys.entrySet();
            Iterator entryIterator = entries.iterator();

            // Only the first recorded entry with the same content key is compared. If the content
            // is the same, the current path is marked as a duplicate, so the earlier sample stays
            // and the later one is removed. If the content differs, the conflict is logged and the
            // method returns without checking the rest of the map.
            while(entryIterator.hasNext()) {
               Map.Entry entry = (Map.Entry)entryIterator.next();
               if (!((String)entry.getValue()).equals(contentKey)) {
                  continue;
               }
               if (EmbeddedSamples.sameContent(path, (String)entry.getKey())) {
                  duplicatePath = path;
                  break;
               }

               AppLog.log("**** CONFLICTING EMBEDDED SAMPLES **** There are multiple embedded samples with different content in the sample pool, but from the same path.");
               return;
            }
            if (duplicatePath != null) {
               break;
            }
         }
         if (duplicatePath == null) {
            return;
         }
         // For example, take embedded paths A then B that share a key and content. The first pass
         // records A, finds that B matches it and removes B; the second pass finds no duplicate
         // and returns.
         samples.remove(duplicatePath);
      }
   }
   
   /** @category Sample **/
   public static void collectEmbeddedSample(VolumeTarget target, ArrayList list) {
      // The target itself is added, not its sample, and only if that sample is embedded.
      SetInfo sample = target.sample;
      if (sample != null) {
         String path = sample.path;
         if (EmbeddedSamples.isEmbedded(path)) {
            list.add(target);
         }
      }

   }
   
   /** @category Sample **/
   public static void collectEmbeddedSamples(PanTarget target, ArrayList list) {
      // Uses the same first-count rule as hasEmbeddedPathInGroup; each matching modifier is added,
      // not its sample.
      ModifierGroup[] groups = target.modifierGroups;

      for (ModifierGroup group : groups) {
         Modifier[] items = group.items;
         int count = group.count;

         for(int index = 0; index < count; ++index) {
            Modifier modifier = items[index];
            SetInfo sample = modifier.sample;
            if (sample != null) {
               String path = sample.path;
               if (EmbeddedSamples.isEmbedded(path)) {
                  list.add(modifier);
               }
            }
         }
      }

   }
   
   /** @category Sample **/
   public static void addSample(VolumeTarget target, LinkedHashMap samples) {
      // The first path seen wins; blank paths and tracks with no sample are skipped.
      if (target.sample == null) {
         return;
      }
      String path = target.sample.path;
      if (!StringUtils.isBlank(path) && !samples.containsKey(path)) {
         samples.put(path, target.sample);
      }

   }
   
   public static void addSamples(PanTarget target, LinkedHashMap samples) {
      ModifierGroup[] groups = target.modifierGroups;

      for (ModifierGroup group : groups) {
         Modifier[] items = group.items;
         int count = group.count;

         for(int index = 0; index < count; ++index) {
            Modifier modifier = items[index];
            // A modifier without a sample gives a null path, which goes through the same blank
            // check as other paths; the first sample seen for a path wins.
            String path = modifier.sample == null ? null : modifier.sample.path;
            if (!StringUtils.isBlank(path) && !samples.containsKey(path)) {
               samples.put(path, modifier.sample);
            }
         }
      }

   }
   
   /** @category Track **/
   public static void addAllSamples(TrackSet set, LinkedHashMap samples) {
      // Tracks are added before hosts, so when a track and a host share a path, the track's sample
      // is kept.
      int trackCount = set.tracks.length;

      for(int index = 0; index < trackCount; ++index) {
         VolumeTarget track = set.tracks[index];
         addSample(track, samples);
      }
      int hostCount = set.hosts.length;

      for(int index = 0; index < hostCount; ++index) {
         VolumeTarget host = set.hosts[index];
         addSample(host, samples);
      }

   }
   
   /**
    * The left slots' values must be DeviceSlot and the right slots' values ChannelDevice. The
    * collected targets and modifiers are stored into a ValueBinder array, which throws
    * ArrayStoreException if any of them is not a ValueBinder.
    */
   public static ValueBinder[] collectSampleArray(SnapshotState state) {
      ArrayList samples = new ArrayList();
      SnapshotState.Slot[] leftSlots = state.leftSlots;

      for (SnapshotState.Slot slot : leftSlots) {
         CopySource[] values = slot.values;

         for (CopySource value : values) {
            DeviceSlot deviceSlot = (DeviceSlot)value;
            VolumeTarget target = deviceSlot.volumeTarget;
            collectEmbeddedSample(target, samples);
         }
      }
      SnapshotState.Slot[] rightSlots = state.rightSlots;

      for (SnapshotState.Slot slot : rightSlots) {
         CopySource[] values = slot.values;

         for (CopySource value : values) {
            ChannelDevice device = (ChannelDevice)value;
            PanTarget target = device.panTarget;
            collectEmbeddedSamples(target, samples);
         }
      }
      ValueBinder[] result = new ValueBinder[samples.size()];
      return (ValueBinder[])samples.toArray(result);
   }
   
   /** @category Sample **/
   public static ArrayList gatherUniqueSamples(PanTarget target) {
      LinkedHashMap samples = new LinkedHashMap();
      addSamples(target, samples);
      removeConflictingSamples(samples);
      // The result is a separate list, so clearing the local map afterwards leaves it intact.
      ArrayList result = new ArrayList(samples.size());
      result.addAll(samples.values());
      samples.clear();
      return result;
   }
   
   /**
    * Left slots are added before right slots, so for a shared path the volume target's sample is
    * kept over the modifier's.
    */
   public static ArrayList gatherUniqueSamplesFromBank(SnapshotState state) {
      LinkedHashMap samples = new LinkedHashMap();
      SnapshotState.Slot[] leftSlots = state.leftSlots;

      for (SnapshotState.Slot slot : leftSlots) {
         CopySource[] values = slot.values;

         for (CopySource value : values) {
            DeviceSlot deviceSlot = (DeviceSlot)value;
            VolumeTarget target = deviceSlot.volumeTarget;
            addSample(target, samples);
         }
      }
      SnapshotState.Slot[] rightSlots = state.rightSlots;

      for (SnapshotState.Slot slot : rightSlots) {
         CopySource[] values = slot.values;

         for (CopySource value : values) {
            ChannelDevice device = (ChannelDevice)value;
            PanTarget target = device.panTarget;
            addSamples(target, samples);
         }
      }
      removeConflictingSamples(samples);
      ArrayList result = new ArrayList(samples.size());
      result.addAll(samples.values());
      samples.clear();
      return result;
   }
   
   /** @category Sample **/
   public static ArrayList gatherUniqueSamplesFromSet(TrackSet set) {
      // Runs the same fill, de-duplicate and copy steps over a track set.
      LinkedHashMap samples = new LinkedHashMap();
      addAllSamples(set, samples);
      removeConflictingSamples(samples);
      ArrayList result = new ArrayList(samples.size());
      result.addAll(samples.values());
      samples.clear();
      return result;
   }
}
