/*
 * Provides null-tolerant equality and hashing, plus a builder that formats an object as
 * ClassName{name=value, ...}. ToStringHelper keeps its entries in a singly linked list of
 * ValueHolder nodes behind an empty head node. Each add appends at the tail and returns the helper
 * for chaining, and toString walks the list in insertion order.
 */
package com.google.common.base;

import com.google.common.annotations.GwtCompatible;

import java.util.Arrays;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

@GwtCompatible
public final class Objects {
   @CheckReturnValue
   public static boolean equal(@Nullable Object a, @Nullable Object b) {
      // Two nulls are equal, and a null never equals a non-null; otherwise a.equals(b) decides.
      // For example, equal("a", "a") is true and equal(null, "a") is false.
      return a == b || (a != null && a.equals(b));
   }

   @CheckReturnValue
   public static int hashCode(@Nullable Object... objects) {
      // Arrays.hashCode over the varargs array, so the result depends on argument order; a null
      // array gives 0.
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
      // self must be non-null. Only the simple class name is used, without the package.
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
      public final String className;
      /**
       * holderHead is a placeholder that never holds an entry; the first real entry is
       * holderHead.next.
       */
      public Objects.ToStringHelper.ValueHolder holderHead;
      public Objects.ToStringHelper.ValueHolder holderTail;
      /**
       * Read only when toString runs, so calling omitNullValues after entries were added still
       * takes effect.
       */
      public boolean omitNullValues;

      public ToStringHelper(String className) {
         this.omitNullValues = false;
         this.holderHead = this.holderTail = new Objects.ToStringHelper.ValueHolder();
         this.className = Preconditions.checkNotNull(className);
      }

      public Objects.ToStringHelper omitNullValues() {
         this.omitNullValues = true;
         return this;
      }

      public Objects.ToStringHelper add(String name, @Nullable Object value) {
         return this.addHolder(name, value);
      }

      public Objects.ToStringHelper add(String name, boolean value) {
         // Primitive values are stored as strings, so they are never null and never dropped by
         // omitNullValues.
         return this.addHolder(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, char value) {
         return this.addHolder(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, double value) {
         return this.addHolder(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, float value) {
         return this.addHolder(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, int value) {
         return this.addHolder(name, String.valueOf(value));
      }

      public Objects.ToStringHelper add(String name, long value) {
         return this.addHolder(name, String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(@Nullable Object value) {
         return this.addHolder(value);
      }

      public Objects.ToStringHelper addValue(boolean value) {
         return this.addHolder(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(char value) {
         return this.addHolder(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(double value) {
         return this.addHolder(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(float value) {
         return this.addHolder(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(int value) {
         return this.addHolder(String.valueOf(value));
      }

      public Objects.ToStringHelper addValue(long value) {
         return this.addHolder(String.valueOf(value));
      }

      @Override
      public String toString() {
         // Example: helper "Point" with add("x", 1) then addValue(null) prints Point{x=1, null};
         // with omitNullValues it prints Point{x=1}.
         boolean omitNullValuesSnapshot = this.omitNullValues;
         // The separator starts empty and becomes ", " after the first printed entry, so skipped
         // null entries leave no stray commas.
         String nextSeparator = "";
         StringBuilder builder = (new StringBuilder(32)).append(this.className).append('{');

         for(Objects.ToStringHelper.ValueHolder valueHolder = this.holderHead.next; valueHolder != null; valueHolder = valueHolder.next) {
            if (!omitNullValuesSnapshot || valueHolder.value != null) {
               builder.append(nextSeparator);
               nextSeparator = ", ";
               // Entries added through addValue have no name and print only their value.
               if (valueHolder.name != null) {
                  builder.append(valueHolder.name).append('=');
               }

               // StringBuilder.append(Object) writes "null" for a null value.
               builder.append(valueHolder.value);
            }
         }

         return builder.append('}').toString();
      }

      public final Objects.ToStringHelper.ValueHolder addHolder() {
         Objects.ToStringHelper.ValueHolder valueHolder = new Objects.ToStringHelper.ValueHolder();
         // Java evaluates the inner assignment first, so the old tail's next is linked to the new
         // node before holderTail moves to it.
         this.holderTail = this.holderTail.next = valueHolder;
         return valueHolder;
      }

      public final Objects.ToStringHelper addHolder(@Nullable Object value) {
         Objects.ToStringHelper.ValueHolder valueHolder = this.addHolder();
         valueHolder.value = value;
         return this;
      }

      public final Objects.ToStringHelper addHolder(String name, @Nullable Object value) {
         Objects.ToStringHelper.ValueHolder valueHolder = this.addHolder();
         valueHolder.value = value;
         // A null name makes checkNotNull throw a NullPointerException.
         valueHolder.name = Preconditions.checkNotNull(name);
         return this;
      }

      public static final class ValueHolder {
         public String name;
         public Object value;
         public Objects.ToStringHelper.ValueHolder next;

         public ValueHolder() {
         }
      }
   }
}
