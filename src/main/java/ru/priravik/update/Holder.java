package ru.priravik.update;

/**
 * Just holds an instance of value
 */
public class Holder<T>
{
   /**
    * Public and unsynchronized; threads sharing a Holder must order their access themselves.
    */
   public T value;
}
