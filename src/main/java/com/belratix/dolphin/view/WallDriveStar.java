/*
 * Builds and caches the 3D primitives that draw one wall in the drive scene: a corner model, one
 * wall model per tile, and billboard decorations, door billboards included. Each accessor builds
 * its object on the first call and returns the cached one afterwards, and the constructor calls
 * all three so they exist before drawing or hit testing. The corner and tile builders run the wall
 * along z for wall type 2 and along x for any other type, while the decoration builder tests for
 * type 1 instead. refresh rebuilds door billboards whenever the wall reports toggled doors, and
 * dealloc frees the primitives built here.
 */
package com.belratix.dolphin.view;

import android.graphics.Point;

import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.Wall;

import java.util.List;

public class WallDriveStar extends DriveStar {
    protected ModelPrimitive cornerPrimitive;
    protected ModelPrimitive[] modelPrimitives;
    protected BillboardPrimitive[] decorationPrimitives;
    protected Wall wall;

    public WallDriveStar(Wall aWall) {
        super(aWall);

        // The wall must be stored before the builders run, because each of them reads its width,
        // type and items.
        this.wall = aWall;

        cornerPrimitive();
        modelPrimitives();
        decorationPrimitives();
    }

    @Override
    public void dealloc()
    {
        // The corner and every tile primitive are released with no check, while decoration slots
        // are null-checked because tiles without a decoration hold null.
        cornerPrimitive.ownerRelease();
        cornerPrimitive.dealloc();

        for (ModelPrimitive m : modelPrimitives) {
            m.ownerRelease();
            m.dealloc();
        }
        modelPrimitives = null;

        for (BillboardPrimitive m : decorationPrimitives) {
            if (m != null) {
                m.ownerRelease();
                m.dealloc();
            }
        }
        decorationPrimitives = null;

        super.dealloc();
    }

    public Wall wall()
    {
        return wall;
    }

    public ModelPrimitive cornerPrimitive()
    {
        // Built once. The copy of this star's position keeps its y, and x and z are replaced so
        // the corner sits at -0.57 on the axis across the wall.
        if (cornerPrimitive == null) {
            if (wall.getWallType() == 2) {
                cornerPrimitive = new ModelPrimitive("corner.obj");
                cornerPrimitive.setOwner(this);

                Vertex position = Vertex.make(this.position);
                position.x =  -0.57f;
                position.z =  0;
                cornerPrimitive.setPosition(position);

            } else {
                cornerPrimitive = new ModelPrimitive("cornerx.obj");
                cornerPrimitive.setOwner(this);

                Vertex position = Vertex.make(this.position);
                position.x =  0;
                position.z =  -0.57f;
                cornerPrimitive.setPosition(position);
            }

            // The corner takes the first texture of the item at tile 0.
            Item item = Item.loadById(wall.getItemId(0));
            String textureName = item.itemView.getArray("textures").get(0).toString();

            cornerPrimitive.setTextureFile(textureName);
        }

        return cornerPrimitive;
    }

    public ModelPrimitive[] modelPrimitives() {
        if (modelPrimitives == null) {
            // There is one primitive per tile, so the array length equals the wall width.
            modelPrimitives = new ModelPrimitive[wall.getWidth()];

            // Tiles without their own item reuse the last item's texture
            Item item = null;

            for (int i = 0; i < wall.getWidth(); i++) {
                ModelPrimitive modelPrimitive;

                if (wall.getWallType() == 2) {

                    // The last tile uses a separate end model, and every earlier tile uses the
                    // inner variant.
                    if (i == wall.getWidth()-1) {
                        modelPrimitive = new ModelPrimitive("wall.obj");
                    } else {
                        modelPrimitive = new ModelPrimitive("walli.obj");
                    }
                    modelPrimitive.setOwner(this);

                    // Tiles sit at whole-number steps along the wall. For type 2, tile i is at z =
                    // i with x fixed at -0.57, so a width of 3 gives z = 0, 1 and 2.
                    Vertex position = Vertex.make(this.position);
                    position.x =  -0.57f;
                    position.z =  i;
                    modelPrimitive.setPosition(position);

                } else {

                    if (i == wall.getWidth()-1) {
                        modelPrimitive = new ModelPrimitive("wallx.obj");
                    } else {
                        modelPrimitive = new ModelPrimitive("wallix.obj");
                    }
                    modelPrimitive.setOwner(this);

                    Vertex position = Vertex.make(this.position);
                    position.x =  i;
                    position.z =  -0.57f;
                    modelPrimitive.setPosition(position);
                }

                // item stays null until the first tile that has an item, so leading tiles without
                // one get no texture. With items only at tiles 1 and 3, tile 0 has no texture and
                // tile 2 gets tile 1's texture.
                if (wall.hasItemAt(i)) {
                    item = Item.loadById(wall.getItemId(i));
                }

                if (item != null && item.itemView != null) {
                    List<?> textures = item.itemView.getArray("textures");

                    // A missing or empty textures list leaves the tile's texture unset.
                    if (textures != null && ! textures.isEmpty()) {
                        String textureName = textures.get(0).toString();

                        modelPrimitive.setTextureFile(textureName);
                    }
                }

                modelPrimitives[i] = modelPrimitive;
            }
        }

        return modelPrimitives;
    }

    /**
     * Slot i holds a billboard only when tile i has a decoration id above zero whose item loads;
     * every other slot is null. After the first build, further calls change nothing unless the
     * wall reports toggled doors, and then only door billboards are rebuilt.
     */
    public BillboardPrimitive[] decorationPrimitives() {
        if (decorationPrimitives == null) {
            decorationPrimitives = new BillboardPrimitive[wall.getWidth()];
            for (int i = 0; i < wall.getWidth(); i++) {
                int itemId = wall.getDecorationItemId(i);
                if (itemId > 0) {
                    Item item = Item.loadById(itemId);

                    if (item != null) {

                        BillboardPrimitive billboardPrimitive = new BillboardPrimitive(this);

                        if (item.isDoor()) {
                            // Layer 100 marks a door billboard; the rebuild branch below finds
                            // doors by this value.
                            billboardPrimitive.setLayer(100);
                        }

                        String textureName = null;

                        float offsetX = item.itemView.getFloat("offsetX");
                        float offsetZ = item.itemView.getFloat("offsetZ");

                        // Each offset is shifted by an amount set by the item's height. With
                        // offsetX 0.5, offsetZ 0.5 and height 2.0 the results are -0.18 and -0.3;
                        // with height 1.0 both become 0.15.
                        if (item.itemView.getFloat("height") >= 2.0) {
                            offsetX -= 0.68f;
                            offsetZ -= 0.8f;
                        } else {
                            offsetX -= 0.35f;
                            offsetZ -= 0.35f;
                        }

                        if (wall.getWallType() == 1) {

                            billboardPrimitive.setPosition(Vertex.make(i, 0, 0));
                            billboardPrimitive.setOffset(Vertex.make(offsetX, 0, offsetZ));

                            if (item.isDoor()) {
                                // The door texture follows the tile's state: index 1 when the door
                                // is open and 0 when it is closed.
                                textureName = item.itemView.getArray("textures").get(wall.getWallTile(i).isOpenDoor() ? 1 : 0).toString();
                            } else {
                                textureName = item.itemView.getArray("textures").get(0).toString();
                            }

                        } else {
                            // For any other wall type the billboard steps along z, and the x and z
                            // of the offset are swapped to match.
                            billboardPrimitive.setPosition(Vertex.make(0, 0, i));
                            billboardPrimitive.setOffset(Vertex.make(offsetZ, 0, offsetX));

                            if (item.isDoor()) {
                                textureName = item.itemView.getArray("zTextures").get(wall.getWallTile(i).isOpenDoor() ? 1 : 0).toString();
                            } else {
                                // Non-door decorations on this axis use the second texture; with a
                                // single texture the name stays null when it is passed to
                                // setTextureFile.
                                if (item.itemView.getArray("textures").size() > 1) {
                                    textureName = item.itemView.getArray("textures").get(1).toString();
                                }
                            }
                        }

                        billboardPrimitive.width = item.itemView.getFloat("width");
                        billboardPrimitive.height = item.itemView.getFloat("height");

                        billboardPrimitive.setTextureFile(textureName);

                        decorationPrimitives[i] = billboardPrimitive;
                    }
                } else {
                    decorationPrimitives[i] = null;
                }
            }
        } else if (wall.doorsToggled()) {

            // dealloc door billboards before rebuilding them
            for (BillboardPrimitive m : decorationPrimitives) {
                // Old door billboards are freed but stay in their slots; the loop below replaces
                // the slot of each tile that still holds a door item.
                if (m != null && m.getLayer() == 100) {
                    m.dealloc();
                }
            }

            for (int i = 0; i < wall.getWidth(); i++) {
                int itemId = wall.getDecorationItemId(i);
                if (itemId > 0) {
                    Item item = Item.loadById(itemId);

                    // Billboards for decorations that are not doors are kept as they are. Doors
                    // are rebuilt with the texture for their current open or closed state.
                    if (item != null && item.isDoor()) {

                        BillboardPrimitive billboardPrimitive = new BillboardPrimitive(this);
                        billboardPrimitive.setLayer(100);

                        String textureName;

                        float offsetX = item.itemView.getFloat("offsetX");
                        float offsetZ = item.itemView.getFloat("offsetZ");
                        if (item.itemView.getFloat("height") >= 2.0) {
                            offsetX -= 0.68f;
                            offsetZ -= 0.8f;
                        } else {
                            offsetX -= 0.35f;
                            offsetZ -= 0.35f;
                        }

                        if (wall.getWallType() == 1) {

                            billboardPrimitive.setPosition(Vertex.make(i, 0, 0));
                            billboardPrimitive.setOffset(Vertex.make(offsetX, 0, offsetZ));
                            textureName = item.itemView.getArray("textures").get(wall.getWallTile(i).isOpenDoor() ? 1 : 0).toString();

                        } else {
                            billboardPrimitive.setPosition(Vertex.make(0, 0, i));
                            billboardPrimitive.setOffset(Vertex.make(offsetZ, 0, offsetX));
                            textureName = item.itemView.getArray("zTextures").get(wall.getWallTile(i).isOpenDoor() ? 1 : 0).toString();
                        }

                        billboardPrimitive.width = item.itemView.getFloat("width");
                        billboardPrimitive.height = item.itemView.getFloat("height");

                        billboardPrimitive.setTextureFile(textureName);

                        decorationPrimitives[i] = billboardPrimitive;
                    }
                }
            }
        }

        return decorationPrimitives;
    }

    @Override
    public void refresh()
    {
        // Decorations go first, so toggled doors are rebuilt before the base refresh runs.
        decorationPrimitives();
        super.refresh();
    }

    /**
     * Casts a camera ray through the touch point and returns the index of the first tile, in
     * ascending order, whose model the ray hits, or -1 if it hits none. It relies on
     * modelPrimitives having been built by the constructor. A scale of 1 leaves the point
     * unchanged apart from truncating it to int.
     */
    public int wallIntersectionAt(CGPoint aPoint)
    {
        float scale = 1;

        Point point = new Point((int)(aPoint.x*scale),(int)(aPoint.y*scale));

        Line ray = DriveEngine.currentScene.getCameraRay(point);

        int walltapped = -1;

        for (int i = 0; i < wall.getWidth(); i++)
        {
            ModelPrimitive primitive = modelPrimitives[i];
            Model3D m = primitive.model3D();
            Vertex pos = primitive.getPosition();

            if (m.intersectedLine(ray, pos, Vertex.make())) {
                walltapped = i;
                break;
            }
        }

        return walltapped;
    }
}
