// Stands in for the Dorvitor kernel: named fields.
package org.dorvitor.request;

public interface IRequestResponseFields
    {
    Object getValue(String aName);
    }
