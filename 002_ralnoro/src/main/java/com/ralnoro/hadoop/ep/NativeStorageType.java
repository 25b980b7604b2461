package com.ralnoro.hadoop.ep;

/**
 * Storage kinds for native buffers. Each constant carries a cache directory, starting as "/tmp",
 * and a size per thread, starting at 0.
 */
public enum NativeStorageType {
   TKNATIVE("/tmp", 0), NATIVE("/tmp", 0), MMAP("/tmp", 0);

   private String cacheDir;
   private final ThreadLocal<Long> size;

   NativeStorageType(String value, long size) {
      cacheDir = value;
      this.size = ThreadLocal.withInitial(() -> size);
   }

   public static NativeStorageType getDefault() {
      return TaskContext.NATIVE_STORAGE_TYPE;
   }

   /**
    * Changes the shared constant itself and returns it for chaining. The value stays in place for
    * every user until the next call.
    */
   public NativeStorageType setCacheDir(String value) {
      cacheDir = value;
      return this;
   }

   public NativeStorageType setSize(long value) {
      size.set(value);
      return this;
   }

   public String getCacheDir() {
      return cacheDir;
   }

   public long getSize() {
      return size.get();
   }

}
