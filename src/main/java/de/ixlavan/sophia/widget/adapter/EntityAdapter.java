/*
 * Lists model entities for StyledListAdapter by display name, with no detail line. Each row's icon
 * is decoded from the entity's image file, whose path comes from the entity's document.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;

import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.widget.StyledIconView;

import java.util.List;

/**
 * Lists model entities by their display name, with their image as the icon.
 */
public class EntityAdapter<T extends SACOEntity> extends StyledListAdapter<T>
{
    public EntityAdapter(Context context, List<T> elements)
    {
        super(context, elements);
    }


    @Override
    protected String getItemName(T item)
    {
        return item.getDisplayName();
    }


    /**
     * Entities have no detail line.
     */
    @Override
    protected String getItemDetailText(T item)
    {
        return null;
    }


    @Override
    protected void setItemIcon(StyledIconView view, T item)
    {
        final SACOAStandardImage image = item.getImage();
        // Decoded anew on each getView, recycled rows included; without an image, setIcon(null)
        // hides the view and clears any icon a recycled row still showed.
        view.setIcon(image != null
            ? BitmapFactory.decodeFile(item.getDocument().getPath(image).getPath()) : null);
    }
}
