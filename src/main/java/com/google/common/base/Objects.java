package com.google.common.base;

import com.google.common.annotations.GwtCompatible;

import java.util.Arrays;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

@GwtCompatible
public final class Objects {
   @CheckReturnValue
   public static boolean equal(@Nullable Object a, @Nullable Object b) {
      // The identity check makes two nulls equal and keeps equals() from being called on null.
      // equal(null, x) is false for any non-null x.
      return a == b || (a != null && a.equals(b));
   }

   @CheckReturnValue
   public static int hashCode(@Nullable Object... objects) {
      // The hash depends on argument order. With no arguments the result is 1, and a null array
      // gives 0.
      return Arrays.hashCode(objects);
   }

   @Deprecated
   @CheckReturnValue
   public static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
      return MoreObjects.firstNonNull(first, second);
   }

   @Deprecated
   @CheckReturnValue
   public static Objects.ToStringHelper toStringHelper(Object self) {
      return new Objects.ToStringHelper(self.getClass().getSimpleName());
   }

   @Deprecated
   @CheckReturnValue
   public static Objects.ToStringHelper toStringHelper(Class<?> clazz) {
      return new Objects.ToStringHelper(clazz.getSimpleName());
   }

   @Deprecated
   @CheckReturnValue
   public static Objects.ToStringHelper toStringHelper(String className) {
      return new Objects.ToStringHelper(className);
   }

   @Deprecated
   public static final class ToStringHelper {
      public final String a;
      public Objects.ToStringHelper.a b;
      public Objects.ToStringHelper.a c;
      public boolean d;

      public ToStringHelper(String className) {
         this.d = false;
         // Head and tail start as the same dummy node. The first holder links after it, and
         // toString skips it.
         this.b = this.c = new Objects.ToStringHelper.a();
         // A null class name fails here with NullPointerException.
         this.a = Preconditions.checkNotNull(className);
      }

      public Objects.ToStringHelper omitNullValues() {
         // The flag is read when toString runs, so it also drops null entries added before this
         // call.
         this.d = true;
         return this;
      }

      public Objects.ToStringHelper add(String name, @Nullable Object value) {
         return this.c(name, value);
      }

      public Objects.ToStringHelper add(String name, boolean value) {
         // Primitives are stored as strings, so omitNullValues never drops them.
         return this.c(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, char value) {
         return this.c(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, double value) {
         return this.c(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, float value) {
         return this.c(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, int value) {
         return this.c(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, long value) {
         return this.c(name, String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(@Nullable Object value) {
         return this.b(value);
      }

      public Objects.ToStringHelper addValue(boolean value) {
         return this.b(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(char value) {
         return this.b(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(double value) {
         return this.b(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(float value) {
         return this.b(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(int value) {
         return this.b(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(long value) {
         return this.b(String.valueOf(value));
      }

      @Override
      public String toString() {
         boolean omitNullValuesSnapshot = this.d;
         String nextSeparator = "";
         StringBuilder builder = (new StringBuilder(32)).append(this.a).append('{');

         for(Objects.ToStringHelper.a valueHolder = this.b.c; valueHolder != null; valueHolder = valueHolder.c) {
            // Null values print as "null" unless omitted. Entries from addValue have no name and
            // print without "name=". For example, add("x", 1).addValue(null) gives "Name{x=1,
            // null}".
            if (!omitNullValuesSnapshot || valueHolder.b != null) {
               builder.append(nextSeparator);
               nextSeparator = ", ";
               if (valueHolder.a != null) {
                  builder.append(valueHolder.a).append('=');
               }

               builder.append(valueHolder.b);
            }
         }

         return builder.append('}').toString();
      }

      public final Objects.ToStringHelper.a a() {
         Objects.ToStringHelper.a valueHolder = new Objects.ToStringHelper.a();
         // Links the old tail to the new holder first, then moves the tail to it.
         this.c = this.c.c = valueHolder;
         return valueHolder;
      }

      public final Objects.ToStringHelper b(@Nullable Object value) {
         Objects.ToStringHelper.a valueHolder = this.a();
         valueHolder.b = value;
         return this;
      }

      public final Objects.ToStringHelper c(String name, @Nullable Object value) {
         Objects.ToStringHelper.a valueHolder = this.a();
         valueHolder.b = value;
         valueHolder.a = Preconditions.checkNotNull(name);
         return this;
      }

      public static final class a {
         public String a;
         public Object b;
         public Objects.ToStringHelper.a c;

         public a() {
         }
      }
   }
}
