// Stand-in for the older ORB's IIOP profile: its template (address), object key and tagged
// components.
package com.sun.corba.se.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.ORB;
import org.omg.IOP.TaggedComponent;

public class IIOPProfile
{
    private final IIOPProfileTemplate template;
    private final ObjectKey objectKey;
    private final TaggedComponent[] components;

    public IIOPProfile(IIOPProfileTemplate template, ObjectKey objectKey, TaggedComponent[] components)
    {
        this.template = template;
        this.objectKey = objectKey;
        this.components = components;
    }

    public IIOPProfileTemplate getTemplate()
    {
        return template;
    }

    public ObjectKey getObjectKey()
    {
        return objectKey;
    }

    /** The components with the given tag, in profile order. */
    public TaggedComponent[] getIOPComponents(ORB orb, int tag)
    {
        List<TaggedComponent> found = new ArrayList<TaggedComponent>();
        for (TaggedComponent component : components)
        {
            if (component.tag == tag) found.add(component);
        }
        return found.toArray(new TaggedComponent[found.size()]);
    }
}
