package com.privitec.tools.objects.ant;

/**
 * A nested element naming one class, as in &lt;class name="demo.Person"/&gt;.
 */
public class NamedEntity {

    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
