/*
 * Loads an hprof heap dump and answers heap-snapshot queries over it. loadGeneralInfo makes one
 * parser pass that feeds the class, histogram, thread, root and index visitors, and the index
 * writes its files into a private temp folder; shallow sizes are computed right after. The other
 * queries turn object ids into dense indices with index.getRemapId. They then read the inbounds,
 * outbounds and dom structures, which are built lazily by three tasks that share actionsLock.
 * Every lateinit field must be set by loadGeneralInfo before any query runs, and dispose closes
 * the index and deletes the folder.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.diagnostic.hprof.classstore.ThreadInfo
import com.intellij.diagnostic.hprof.parser.HProfEventBasedParser
import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.visitors.CollectRootReasonsVisitor
import com.intellij.diagnostic.hprof.visitors.CollectThreadInfoVisitor
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiElement
import com.intellij.profiler.ultimate.hprof.api.MuiRecord
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiThread
import com.intellij.profiler.ultimate.hprof.api.MuiTree
import com.intellij.profiler.ultimate.hprof.api.MuiTypes
import com.intellij.profiler.ultimate.hprof.api.collectObjects
import com.intellij.profiler.ultimate.hprof.api.visitors.ArrayLongIterator
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor
import com.intellij.profiler.ultimate.hprof.impl.utils.BfsObjectIterator
import com.intellij.profiler.ultimate.hprof.impl.utils.LiveObjectIterator
import com.intellij.profiler.ultimate.hprof.ui.OnePercentProgressIndicator
import com.intellij.profiler.ultimate.hprof.utils.IntList
import com.intellij.profiler.ultimate.hprof.utils.IntMultimap
import com.intellij.profiler.ultimate.hprof.visitors.ClassVisitor
import com.intellij.profiler.ultimate.hprof.visitors.HistogramVisitor
import com.intellij.profiler.ultimate.hprof.visitors.IndexFileVisitor
import com.intellij.profiler.ultimate.layout.ObjectLayout

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import it.unimi.dsi.fastutil.ints.IntSet
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import it.unimi.dsi.fastutil.longs.LongSet

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.function.IntUnaryOperator
import java.util.function.LongToIntFunction
import java.util.regex.Pattern

import kotlin.concurrent.withLock

class HprofDump(val path: Path)
  : MuiSnapshot<HprofClass, HprofObject>, Disposable {
  lateinit var classes: ClassVisitor
    private set
  private lateinit var threads: Long2ObjectMap<ThreadInfo>
  private lateinit var histogram: HistogramVisitor
  lateinit var roots: CollectRootReasonsVisitor
    private set
  lateinit var index: IndexFileVisitor
    private set
  /**
   * Each instance makes its own temp directory when it is constructed; dispose deletes it
   * asynchronously.
   */
  val folder = FileUtil.createTempDirectory("hprof.index", null).toPath()
  val limit = 1000
  /**
   * Becomes true only after loadGeneralInfo finishes without an exception, and dispose resets it;
   * isReady reports this flag.
   */
  private var isLoaded = false

  /**
   * Keyed by remapped object index, not by object id: getForwardReferences looks up
   * outbounds.get(index.getRemapId(id)) and turns each result back into an id with getObjectId.
   */
  internal lateinit var outbounds: IntMultimap
  internal lateinit var inbounds: IntMultimap
  /**
   * Holds one dominator index per remapped object index; getRawDominator treats a negative entry
   * or a self-entry as having no dominator.
   */
  internal lateinit var dom: IntList

  /**
   * This one lock is handed to all three calculation tasks and is also held for the whole of
   * getShortestPaths.
   */
  private val actionsLock = ReentrantLock()

  /**
   * A null lookup result is not stored by computeIfAbsent, so a name with no matching class is
   * searched again on every call.
   */
  private val prettyNameToClassId = WeakHashMap<String, HprofClass?>()

  private lateinit var shallowSizeStorage: ShallowSizeStorage
  /**
   * While this is false, getShallowSize returns 0 instead of reading shallowSizeStorage, which is
   * still uninitialized.
   */
  private var shallowSizeCalculated = false

  fun loadGeneralInfo(indicator: ProgressIndicator?, vararg auxVisitors: HProfVisitor) {
    if (!Files.exists(folder)) {
      Files.createDirectory(folder)
    } else if (!Files.isDirectory(folder)) {
      throw IOException("${folder.fileName} has to be a folder")
    }
    // This one string table is shared by ClassVisitor and CollectThreadInfoVisitor, so class and
    // thread names resolve from the same string records during the single pass.
    val stringIdMap = Long2ObjectOpenHashMap<String>()
    threads = Long2ObjectOpenHashMap()
    classes = ClassVisitor(stringIdMap, this)
    val threadsVisitor = CollectThreadInfoVisitor(threads, stringIdMap)
    roots = CollectRootReasonsVisitor(threads)
    histogram = HistogramVisitor(classes)

    // Each progress update calls checkCanceled, so cancelling the indicator throws out of the
    // parse and lands in the catch block below.
    val indicator = indicator?.let { OnePercentProgressIndicator(it) { progress, _ -> progress.checkCanceled() } }

    index = IndexFileVisitor(folder, indicator, this)
    // On any failure the partly written index files are deleted and the original exception is
    // rethrown; isLoaded stays false.
    try {
      collectInfoFromFile(threadsVisitor, auxVisitors)
      recalculateShallowSize(indicator)
    }
    catch (e: Exception) {
      try {
        index.deleteFiles()
      }
      catch (ignore: IOException) {
        LOG.error(ignore)
      }
      throw e
    }
    isLoaded = true
  }

  private fun collectInfoFromFile(threadsVisitor: CollectThreadInfoVisitor, auxVisitors: Array<out HProfVisitor>) {
    // All visitors share one sequential read of the file; the caller's auxiliary visitors are
    // appended so they see the same events.
    accept("Collect Data", classes, histogram, threadsVisitor, roots, index, *auxVisitors)
  }

  internal fun getDomFile(): Path {
    return folder.resolve("dom.index")
  }

  /**
   * Opens the dump read-only for each call; the channel and the parser are both closed after the
   * block, even if it throws.
   */
  fun <T> runParser(block: HProfEventBasedParser.() -> T): T {
    return FileChannel.open(path, StandardOpenOption.READ).use { channel ->
      HProfEventBasedParser(channel).use {
        it.block()
      }
    }
  }

  internal fun accept(description: String, vararg visitors: HProfVisitor) {
    runParser(ParseWithVisitors(visitors, description))
  }

  /**
   * Calling index.close here needs loadGeneralInfo to have assigned index first.
   */
  override fun dispose() {
    isLoaded = false
    index.close()
    FileUtil.asyncDelete(folder.toFile())
  }

  override fun forEachType(block: MuiVisitor<HprofClass>) {
    block.preVisit()
    for (clazz in classes.classes.values) {
      block.accept(clazz)
    }
    block.postVisit()
  }

  /**
   * Finds reference chains from GC roots to the object. A BFS runs from the object over inbounds
   * (referrers). For each root it reaches, the predecessor links are followed back into a chain.
   * The chains are then merged level by level into a map from parent index to child indices, which
   * HprofObjectTree presents with the object at the top.
   */
  override fun getShortestPaths(id: Long, indicator: ProgressIndicator?): MuiTree<HprofObject> {
    actionsLock.withLock {
      val indicator = indicator?.let { OnePercentProgressIndicator(it) { progress, _ -> progress.checkCanceled() } }
      doComputeAdjacencyLists(indicator)

      val objectIndex = index.getRemapId(id)

      // This local limit caps the number of collected chains at totalInstances.
      val limit = totalInstances
      indicator?.isIndeterminate = false
      var c = 0
      // t is twice the loop's bound, so the BFS phase moves the indicator only up to 0.5; the
      // merge phase below starts at 0.5 and ends at 1.0.
      var t = 2.0 * limit
      val answer = ArrayList<IntArrayList>()
      // Root ids are converted to remapped indices so they can be compared with the int values the
      // iterator produces.
      val roots = IntOpenHashSet(roots.roots.size)
      this.roots.roots.keys.forEach { roots += index.getRemapId(it) }
      // The filter accepts the target itself, rejects GC roots, and rejects any other index that
      // is a Reference whose only field pointing at its BFS predecessor is named "referent".
      BfsObjectIterator(id, totalInstances.toInt(), LongToIntFunction { index.getRemapId(it) }, inbounds) { iter, v ->
        when {
          v == objectIndex -> true
          roots.contains(v) -> false
          else -> !isSoftWeakReferenced(v) { iter.predcessor(it) }
        }
      }.use { iterator ->
        val maxChainLength = 100
        val truncatedSize = 10
        while (iterator.hasNext() && answer.size < limit) {
          val value = iterator.nextInt()

          // A chain is recorded only for roots that do not hold the path through their referent
          // field.
          if (roots.contains(value) && !isSoftWeakReferenced(value) { iterator.predcessor(it) }) {
            with(IntArrayList(maxChainLength)) {
              answer += this
              var i = value
              // The chain starts at the root and follows predecessors toward the object; the
              // object's own index is never added.
              while (i != objectIndex) {
                // Example: after 101 entries the list is cut to its first 10 (the root side) and
                // -1 is appended to mark the elided middle.
                if (size > maxChainLength) {
                  while (size > truncatedSize) removeInt(size - 1)
                  add(-1)
                  break
                }
                else {
                  add(i)
                  i = iterator.predcessor(i)
                }
              }
            }
          }

          if (indicator != null) {
            c++
            indicator.fraction = c / t
          }
        }
      }

      // After reversing, each chain starts next to the object and ends at the root; a truncated
      // chain now starts with the -1 marker.
      for (a in answer) {
        a.reverse()
      }

      val longest = answer.maxOfOrNull { it.size } ?: 0

      // Level i links a[i-1] to a[i] for every chain that long, and level 0 links objectIndex to
      // a[0]. Example: chains [4,9] and [4,7,2] give 0bj→{4}, 4→{9,7} and 7→{2}.
      val result = Int2ObjectOpenHashMap<IntSet>()
      c = longest
      t = 2.0 * c
      for (i in 0 until longest) {
        for (a in answer) {
          if (i >= a.size) {
            continue
          }
          val prev = if (i == 0) objectIndex else a.getInt(i - 1)
          val list = result[prev] ?: IntOpenHashSet().also { result[prev] = it }
          list += a.getInt(i)
        }
        if (indicator != null) {
          c++
          indicator.fraction = c / t
        }
      }
      val objectByIndex: HprofObject = index.getObjectByIndex(objectIndex)!!
      return HprofObjectTree(this, objectByIndex, result)
    }
  }

  /**
   * The BFS predecessor of instance is the object that instance itself points to; this is true
   * only when instance has a reference class and "referent" is the sole field naming that object.
   */
  private fun isSoftWeakReferenced(instance: Int, reference: IntUnaryOperator): Boolean {
    if (classes.isReferenceClass(index.getClassId(instance), true)) { // soft|weak reference
      val referenceId = index.getObjectId(reference.applyAsInt(instance))
      val ref = index.getObjectByIndex(instance) as? HprofRecord
      if (ref != null) {
        val referents = getAllReferenceFields(ref, referenceId)
        return referents.size == 1 && referents.first() == "referent"
      }
    }
    return false
  }

  /**
   * Collecting the names into a set means a field referring to referenceId more than once still
   * counts as one name.
   */
  private fun getAllReferenceFields(instance: HprofRecord, referenceId: Long): Set<String> {
    return instance.fields.asSequence()
      .filter(FieldRefersTo(referenceId))
      .map(FieldName)
      .toSet()
  }

  /**
   * The walk covers objects reachable from all roots over outbounds, and only those whose raw
   * dominator is -1 are reported, which are the tops of the dominator tree.
   */
  override fun getDominators(indicator: ProgressIndicator?, block: MuiVisitor<HprofObject>) {
    calculateDominators(indicator)
    val iter = LiveObjectIterator(getAllRoots().iterator(), totalInstances.toInt(), LongToIntFunction { index.getRemapId(it) }, outbounds)
    while (iter.hasNext()) {
      val i = iter.nextInt()
      if (getRawDominator(i) == -1) {
        val obj = getInstanceById(index.getObjectId(i))
        if (obj != null) {
          block.accept(obj)
        }
      }
    }
  }

  /**
   * Reports only the objects whose immediate dominator is id, found by a linear scan over every
   * entry of dom.
   */
  override fun getRetained(id: Long, indicator: ProgressIndicator?, block: MuiVisitor<HprofObject>) {
    calculateDominators(indicator)
    val dominatorIndex = index.getRemapId(id)
    block.preVisit()
    for (i in 0 until dom.limit()) {
      indicator?.fraction = i.toDouble() / dom.limit()
      if (getRawDominator(i) == dominatorIndex) {
        index.getObjectByIndex(i)?.let { block.accept(it) }
      }
    }
    block.postVisit()
  }

  /**
   * Climbs each object's dominator chain until it hits id or -1, so every object transitively
   * dominated by id is reported. Example: dom 5→3→1 with id 1 reports 5 and 3.
   */
  override fun getFlatRetained(id: Long, indicator: ProgressIndicator?, block: MuiVisitor<HprofObject>) {
    calculateDominators(indicator)
    val dominatorIndex = index.getRemapId(id)
    block.preVisit()
    for (i in 0 until dom.limit()) {
      indicator?.fraction = i.toDouble() / dom.limit()
      var f: Int = getRawDominator(i)
      while (f != dominatorIndex && f != -1) {
        f = getRawDominator(f)
      }
      if (f == dominatorIndex) {
        index.getObjectByIndex(i)?.let { block.accept(it) }
      }
    }
    block.postVisit()
  }

  override fun getTypeById(id: Long): HprofClass? {
    return classes.get(id)
  }

  override fun getTypeByName(fqn: String): HprofClass? {
    // Every class is scanned and the last one whose pretty name equals fqn is kept.
    return prettyNameToClassId.computeIfAbsent(fqn) { _ ->
      var result: HprofClass? = null
      for (clazz in classes.classes.values) {
        val found = classes.getPrettyName(clazz.classId) == fqn
        if (found) result = clazz
      }
      return@computeIfAbsent result
    }
  }

  override fun getTypeByRegex(regex: String): Collection<HprofClass> {
    val result = ArrayList<HprofClass>()
    // matches() needs the whole pretty name to fit the pattern; classes with no pretty name are
    // skipped.
    val pattern = Pattern.compile(regex)
    for (clazz in classes.classes.values) {
      val prettyName = classes.getPrettyName(clazz.classId)
      if (prettyName != null && pattern.matcher(prettyName).matches()) {
        result += clazz
      }
    }
    return result
  }

  override fun forEachInstance(block: MuiVisitor<HprofObject>) {
    block.preVisit()
    index.forEachObject(VisitInstance(block))
    block.postVisit()
  }

  override fun forEachInstance(ids: LongIterator, block: MuiVisitor<HprofObject>) {
    block.preVisit()
    index.forEachObject(ids, VisitInstanceOrNullStub(block))
    block.postVisit()
  }

  /**
   * Passes null for an unknown id or an object with no dominator, and stops early once
   * block.accept returns false.
   */
  override fun forEachInstanceDominator(ids: LongIterator, indicator: ProgressIndicator?, block: MuiVisitor<HprofObject>) {
    calculateDominators(indicator)
    block.preVisit()
    while (ids.hasNext()) {
      val remapIndex = index.getRemapId(ids.nextLong())
      val accept = if (remapIndex >= 0) getRawDominator(remapIndex).let {
        if (it >= 0) block.accept(index.getObjectByIndex(it)) else block.accept(null)
      }
      else block.accept(null)
      if (!accept) break
    }
    block.postVisit()
  }

  override fun forEachInstance(type: HprofClass, block: MuiVisitor<HprofObject>) {
    block.preVisit()
    index.forEachObject(type.id, VisitInstance(block))
    block.postVisit()
  }

  override fun getInstanceType(id: Long): HprofClass {
    val remapId = index.getRemapId(id)
    val clazz = index.getClassId(remapId)
    // Throws if the class id recorded in the index has no entry in the class table.
    return getTypeById(clazz)!!
  }

  override fun getInstanceById(id: Long): HprofObject? {
    return index.getObjectById(id)
  }

  override fun getRootInstances(block: MuiVisitor<HprofObject>) {
    forEachInstance(ArrayLongIterator(roots.roots.keys.toLongArray(), -1, 0), block)
  }

  internal fun getAllRoots(): LongSet {
    return LongOpenHashSet(roots.roots.keys)
  }

  override fun getIdOfType(type: MuiTypes): Long {
    return when (type) {
      MuiTypes.CLASS -> classes.idOfClassClass
      MuiTypes.OBJECT -> classes.idOfObjectClass
      MuiTypes.STRING -> classes.idOfStringClass
      MuiTypes.THREAD -> classes.idOfThreadClass
    }
  }

  override fun getThreads(): Collection<MuiThread> {
    val list = ArrayList<MuiThread>(threads.size)
    // Probes thread serial numbers 1 through threads.size and skips any number that has no
    // ThreadInfo.
    for (a in 1..threads.size.toLong()) {
      val ti = threads[a]
      if (ti != null) {
        val instance = histogram.threadSerialNumToObjectId[a]
        val threadObject = getInstanceById(instance)
        // If the thread object is missing or is not a record, the thread is still listed, with an
        // empty name.
        if (threadObject == null || threadObject !is MuiRecord) {
          list += HprofThread(instance, "", histogram.objectIdToThreadId[instance], ti.frames)
          continue
        }
        val name = threadObject.getFieldValue("name")
        // The name comes from the String object's "value" field; a non-record name becomes an
        // empty string.
        list += HprofThread(instance, (if (name is MuiRecord) name.getStringValue("value") else null).orEmpty(),
                            histogram.objectIdToThreadId[instance], ti.frames)
      }
    }
    return list
  }

  override fun getRootReason(id: Long): String? {
    return roots.roots[id]?.description
  }

  /**
   * Returns null both for an id that is not in the index (negative remap) and for an object with
   * no dominator.
   */
  override fun getDominator(id: Long, indicator: ProgressIndicator?): Long? {
    calculateDominators(indicator)
    val objectIndex = index.getRemapId(id)
    if (objectIndex < 0) {
      return null
    }
    val raw = getRawDominator(objectIndex)
    return if (raw >= 0) index.getObjectId(raw) else null
  }

  fun getTotalSize(classId: Long): Long {
    return shallowSizeStorage.getTotalSize(classId)
  }

  /**
   * Arrays are sized by element count; other objects are sized from their class layout alone.
   */
  fun getShallowSize(classId: Long, numberOfElements: Int): Long {
    if (!shallowSizeCalculated) {
      return 0L
    }
    val cls = classes.classes[classId]
    // Like getTotalSize, this reads from shallowSizeStorage, which recalculateShallowSize creates
    // during loadGeneralInfo.
    val size = if (cls.isArray) {
      shallowSizeStorage.getSizeOfArrayInstance(cls, numberOfElements)
    } else {
      shallowSizeStorage.getSizeOfObjectInstance(cls)
    }
    return size.toLong()
  }

  internal fun calculateDominators(indicator: ProgressIndicator?) {
    calculatedDominatorTask.doCalculate(indicator)
  }

  /**
   * Forward references come from outbounds and reverse references from inbounds; both map indices
   * back to ids before collectObjects applies the limit.
   */
  override fun getForwardReferences(id: Long, limit: Int, indicator: ProgressIndicator?): Array<MuiElement> {
    doComputeAdjacencyLists(indicator)
    val targets = outbounds.get(index.getRemapId(id))
    val destination = ArrayList<Long>(targets.size)
    for (i in targets) {
      destination.add(index.getObjectId(i))
    }
    return collectObjects(this, destination.toLongArray(), limit)
  }

  override fun getReverseReferences(id: Long, limit: Int, indicator: ProgressIndicator?): Array<MuiElement> {
    doComputeAdjacencyLists(indicator)
    val targets = inbounds.get(index.getRemapId(id))
    val destination = ArrayList<Long>(targets.size)
    for (i in targets) {
      destination.add(index.getObjectId(i))
    }
    return collectObjects(this, destination.toLongArray(), limit)
  }

  override fun getTypeCount() = classes.classes.size.toLong()

  override fun getClassLoaderCount() = histogram.classloaders.size.toLong()

  override fun getThreadCount() = threads.size.toLong()

  override fun getRootCount() = roots.roots.size.toLong()

  override fun getTotalInstances() = histogram.totalInstances

  override fun getTotalBytes() = shallowSizeStorage.totalSize

  override fun isReady(): Boolean {
    return isLoaded
  }

  override fun isAutoload(): Boolean {
    // The registry value is in megabytes. Example: 100 allows up to 104,857,600 bytes, while the
    // default -1 gives a negative threshold that no byte total can be at or below.
    return totalBytes <= Registry.intValue("idea.profiler.hprof.autoload.snapshot.size", -1) * 1024L * 1024L
  }

  internal fun doComputeAdjacencyLists(indicator: ProgressIndicator?) {
    computeAdjacencyListsTask.doCalculate(indicator)
  }

  override fun doCalculateRetainedSize(indicator: ProgressIndicator?) {
    calculateRetainedSize.doCalculate(indicator)
  }

  override fun isRetainedSizeCalculated(): Boolean {
    return calculateRetainedSize.isCalculated()
  }

  // -1 when the object has no dominator or dominates itself
  internal fun getRawDominator(objectIndex: Int): Int {
    // Example: dom[5]=3 returns 3, but dom[5]=5 or dom[5]=-2 returns -1.
    val dominator = dom.get(objectIndex)
    return if (dominator >= 0 && objectIndex != dominator) dominator else -1
  }

  /**
   * Must run after the parse pass, because computeObjectLayout reads objects of the properties
   * class from the index.
   */
  private fun recalculateShallowSize(indicator: ProgressIndicator?): Boolean {
    indicator?.text = profilerMessage("hprof.status.calculate.shallow")

    val objectLayout = computeObjectLayout()
    LOG.info("Calculating shallow size. Assuming: " +
             "mark words are ${objectLayout.markWordSize} bytes, " +
             "klass words are ${objectLayout.klassWordSize} bytes, " +
             "oops size is ${objectLayout.oopsSize} bytes, " +
             "alignment is ${objectLayout.objectAlignmentInBytes} bytes, " +
             "${if (objectLayout.optimizeSubclassFieldsPacking) "" else "no "}optimized subclass fields packing")
    shallowSizeStorage = ShallowSizeStorage(this, objectLayout, indicator)
    shallowSizeStorage.calculateShallowSize()
    shallowSizeCalculated = true
    return true
  }

  /**
   * Derives header and reference sizes from the system properties objects found in the dump. When
   * no properties class exists, the defaults give an 8-byte mark word, 4-byte class pointer,
   * 8-byte references, 8-byte alignment and optimized subclass packing.
   */
  private fun computeObjectLayout(): ObjectLayout {
    var javaVersion = Int.MAX_VALUE
    var is64BitArchitecture: Boolean? = null
    var optimizeSubclassPacking = true
    var useCompressedOops = false
    var useCompressedClassPointers = true
    var objectAlignmentInBytes = 8
    val propertiesClass = findPropertiesClass()
    if (propertiesClass != null) {
      // Each instance of the properties class is read on its own, and a non-record instance gives
      // an info with all fields at their defaults.
      val propertiesInfoList = index.mapObjectsOfClass(propertiesClass.classId) { instance ->
        val info = LayoutInfoFromProperties()
        if (instance !is HprofRecord) {
          info
        } else {
          // javaVersion is in 'java.vm.specification.version'
          val jvmOptions = findPropertyValue(instance, "sun.jvm.args")
          if (jvmOptions != null) {
            info.jvmArgs = jvmOptions
          }
          if (findPropertyValue(instance, "java.vm.compressedOopsMode") != null) {
            info.useCompressedOops = true
          }
          findPropertyValue(instance, "java.vm.specification.version")?.toIntOrNull()?.let { jvmVersion ->
            info.javaVersion = jvmVersion
          }
          findPropertyValue(instance, "java.vm.name")?.let { vmName ->
            info.is64BitArchitecture = vmName.contains("64")
          }
          info
        }
      }
      // Uses the lowest version across instances; Int.MAX_VALUE remains only when no instance had
      // a parseable version.
      javaVersion = propertiesInfoList.minOf { it.javaVersion }
      if (javaVersion == Int.MAX_VALUE) {
        LOG.warn("Couldn't find Java version. Assuming the latest version.")
      }
      is64BitArchitecture = propertiesInfoList.firstNotNullOfOrNull { it.is64BitArchitecture }
      if (is64BitArchitecture == null) {
        LOG.warn("Couldn't determine architecture. Assuming 64-bit Java version.")
      }
      // Packing and the class-pointer rule depend on the version, so an unknown version
      // (Int.MAX_VALUE) counts as 15 or later.
      optimizeSubclassPacking = javaVersion >= 15
      // Compressed oops are assumed as soon as any instance has a java.vm.compressedOopsMode
      // property.
      useCompressedOops = propertiesInfoList.any { it.useCompressedOops }
      if (javaVersion < 15 && !useCompressedOops) {
        // JVM option -XX:(+/-)UseCompressedClassPointers has no effect if not using CompressedOops
        useCompressedClassPointers = false
      }
      val jvmOptions = propertiesInfoList.firstNotNullOfOrNull { it.jvmArgs }
      if (jvmOptions == null) {
        LOG.warn("Couldn't find JVM arguments. Using default UseCompressedClassPointers and ObjectAlignmentInBytes values.")
      } else {
        // Arguments are split on single spaces. Example: "-XX:ObjectAlignmentInBytes=16" sets the
        // alignment to 16, and "-XX:-UseCompressedClassPointers" turns 4-byte class pointers off.
        for (arg in jvmOptions.split(" ")) {
          if (arg == "-XX:-UseCompressedClassPointers") {
            useCompressedClassPointers = false
          }
          if (arg.startsWith("-XX:ObjectAlignmentInBytes")) {
            objectAlignmentInBytes = arg.substringAfterLast('=').toInt()
          }
        }
      }
    } else {
      LOG.warn("Couldn't find java.util.Properties class. Default object size estimations will be used.")
    }
    // An unknown architecture (null) is treated as 64-bit, so only an explicit false gives a
    // 4-byte mark word.
    return ObjectLayout(markWordSize = if (is64BitArchitecture == false) 4 else 8,
                        klassWordSize = if (useCompressedClassPointers) 4 else 8,
                        oopsSize = if (useCompressedOops) 4 else 8,
                        objectAlignmentInBytes = objectAlignmentInBytes,
                        optimizeSubclassFieldsPacking = optimizeSubclassPacking)
  }

  /**
   * The defaults are neutral for the aggregation above: MAX_VALUE loses in minOf, false loses in
   * any, and null is skipped by firstNotNullOfOrNull.
   */
  private class LayoutInfoFromProperties {
    var jvmArgs: String? = null
    var javaVersion: Int = Int.MAX_VALUE
    var useCompressedOops: Boolean = false
    var is64BitArchitecture: Boolean? = null
  }

  /**
   * Looks at the records stored directly in the "map" field's "table" array and compares each
   * entry's key String content with key.
   */
  private fun findPropertyValue(record: HprofRecord, key: String): String? {
    val map = record.getFieldValue("map") as? HprofRecord ?: return null
    val entries = map.getFieldValue("table") as? HprofArray ?: return null
    for (entry in entries.values) {
      if (entry is HprofRecord) {
        val entryKey = (entry.getFieldValue("key") as MuiRecord).getStringValue("value")
        if (key == entryKey) {
          val value = entry.getFieldValue("val") as MuiRecord
          return value.getStringValue("value")
        }
      }
    }
    return null
  }

  private fun findPropertiesClass(): HprofClass? {
    val id = classes.idOfPropertiesClass
    // A negative id means the class table has no id for the properties class.
    if (id < 0) return null
    return classes.get(id)
  }

  /**
   * These three tasks must stay declared before the init block below, because property
   * initializers and init blocks run in source order.
   */
  private val calculatedDominatorTask = DominatorTreeTask(this, actionsLock)
  private val computeAdjacencyListsTask = AdjacencyListsTask(this, actionsLock)
  private val calculateRetainedSize = RetainedSizeTask(this, actionsLock)

  /**
   * Example: counter 50, total 200 and multiplier 2 give a fraction of 0.125.
   */
  internal fun ProgressIndicator.update(counter: Long, total: Long = totalInstances, multiplier: Byte = 1) {
    fraction = counter / total.toDouble() / multiplier
  }

  init {
    // Registering the tasks as children means disposing this dump also disposes all three tasks.
    Disposer.register(this, calculateRetainedSize)
    Disposer.register(this, computeAdjacencyListsTask)
    Disposer.register(this, calculatedDominatorTask)
  }

  companion object {
    internal val LOG = Logger.getInstance(HprofDump::class.java)
  }
}
