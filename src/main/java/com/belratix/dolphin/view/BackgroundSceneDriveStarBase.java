/*
 * Builds the static background scenery for the current board from a binary asset file. The
 * constructor picks the file from the board's background name, and loadFromLocalDrive reads in
 * turn a skipped file header, a library section whose records are parsed without building
 * anything, an instance section whose records become primitives, and finally a ground plot.
 * readObject sends each record by its type code to readBillboard, readCustomBillboard or
 * readModel. Each of these builds a prototype primitive and hands it to instantiate, which
 * deep-copies it into billboards, billboards3d or models, either once or as a row of copies. The
 * draw flags decide which record kinds get built, and dealloc releases everything held in the
 * three lists.
 */
package com.belratix.dolphin.view;

import android.util.Log;

import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.Primitive;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.utilities.DataReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackgroundSceneDriveStarBase extends DriveStar {
	
	/**
	 * Type codes are read as the first int of each object record in readObject. MODEL_3D and
	 * MODEL_PRIMITIVE are also stored into the header by readModel, depending on that record's own
	 * sortInFront value.
	 */
	public static final int BILLBOARD        = 0;
	public static final int CUSTOM_BILLBOARD = 1;
	public static final int MODEL_3D         = 2;
	public static final int MODEL_PRIMITIVE  = 3;

	
	
	
	/**
	 * Common prefix of every object record, with fields in the order readHeader reads them; type
	 * is filled in by the caller and runtimeFlags is zeroed rather than read.
	 */
	public static class Header {
	    public int    type;
	    public String name;
	    public int    lod;
	    public int    uniqueId;
	    
	    /**
	     * When enabled, instantiate places instanceArray_count copies, each offset by index times
	     * the step sizes; the limit flags end the row at the expanded map's width or height
	     * divided by 120.
	     */
	    public int    instanceArray_enabled;
	    public int    instanceArray_limitToMapWidth;
	    public int    instanceArray_limitToMapHeight;
	    public int    instanceArray_count;
	    public float  instanceArray_stepSizeX;
	    public float  instanceArray_stepSizeZ;
	    
	    public int    anchoredX;		// non-zero: x is placed at the expanded map's far x edge plus mapOffsetX
	    public int    anchoredZ;		// non-zero: z is placed at the expanded map's far z edge plus mapOffsetZ
	    
	    /**
	     * A value of 1 puts billboards on layer 101 instead of layer 100.
	     */
	    public int    sortInFront;
	    
	    
	    public float  x;
	    public float  y;
	    public float  z;
	    
	    
	    public float  mapOffsetX;
	    public float  mapOffsetY;
	    public float  mapOffsetZ;
	    
	    

	    
	    public int    runtimeFlags;
	}	
	
	
	/**
	 * These flags gate which record kinds become primitives. The ground plot ignores them, and
	 * ZOO2_STORY walls, entrances and flowers ignore drawBillboards.
	 */
	public boolean drawBillboards  = true;
	public boolean draw3dBillboards = true;
	public boolean drawModels      = true;
	
	
	
	

	/**
	 * Each list holds deep copies made by instantiate, plus the ground plot in billboards3d. The
	 * clear methods call ownerRelease and dealloc on every element.
	 */
	protected List<Primitive> billboards;
	protected List<Primitive> billboards3d;
	protected List<Primitive> models;

	
	
	
	//-----------------------------------------------------------------------------------------------------
	public BackgroundSceneDriveStarBase( DriveModel model_ ) {
		super( model_ );
		
		// On non-high-end devices in the ANIMAL_STORY variant, only 3D billboards and the ground
		// plot are built.
		if( AppBase.ANIMAL_STORY() && GameContext.instance().isHighEndDevice() == 0 ) {
			drawBillboards  = false;
			draw3dBillboards = true;
			drawModels      = false;
		}
		
		
		this.setPosition( 0.0f, 0.0f, 0.0f );
		
		// The lists must exist before loading, because instantiate and loadGroundPlot add to them
		// without a null check.
		billboards   = new ArrayList<Primitive>();
		billboards3d = new ArrayList<Primitive>();
		models       = new ArrayList<Primitive>();
		
		
		Board activeBoard = Board.currentBoard();
		
		String boardBackground = activeBoard.background;
		// A null, empty or "empty" (in any case) background falls back to backgroundFileName();
		// any other name gets ".s8s" appended, so "forest" loads "forest.s8s".
		if( boardBackground == null || boardBackground.length() <= 0 || boardBackground.toLowerCase().equals("empty") ) {
			boardBackground = backgroundFileName();
			loadFromLocalDrive( boardBackground );
		} else {
			boardBackground = String.format("%s.s8s", boardBackground);
			
			loadFromLocalDrive( boardBackground );
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	
	protected String backgroundFileName() {
	    // Default asset used when the board names no background; subclasses can override this.
	    return "backgroundDay.s8s";
    }

	protected Rect groundBoundingBox() {
	    // Only loadGroundPlot uses this box, dividing its coordinates by 120 to size and place the
	    // ground.
	    return BoardManager.instance().expansionBoundingBox();
    }
	
	public Color nightColor() {
	    // Tint for the ground plot, applied when the board's weather is 1 and the board is not an
	    // arena.
	    return new Color(110, 110, 128, 255);
    }
	
	
	//-----------------------------------------------------------------------------------------------------
	public void refresh() {
		
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	
	//-----------------------------------------------------------------------------------------------------
	public void clearBillboards() { 
		// Releases every element and then nulls the list. Any load after this would need the list
		// recreated, since instantiate adds to it directly.
		if( billboards != null ) {
			for( Primitive bp : billboards ) {
				bp.ownerRelease();
				bp.dealloc();
			}
			
			billboards.clear();
			billboards = null;
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	public void clearModels() { 
		if( models != null ) {
			for( Primitive mp : models ) {
				mp.ownerRelease();
				mp.dealloc();
			}
			
			models.clear();
			models = null;
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	public void clearBillboard3ds() { 
		if( billboards3d != null ) {
			for( Primitive mp : billboards3d ) {
				mp.ownerRelease();
				mp.dealloc();
			}
			
			billboards3d.clear();
			billboards3d = null;
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	public void dealloc() {
		// Releases all three owned lists before the base class teardown.
		clearBillboards();
		billboards = null;
		clearBillboard3ds();
		billboards3d = null;
		clearModels();
		models = null;
		super.dealloc();
	}
	//-----------------------------------------------------------------------------------------------------

	

	//-----------------------------------------------------------------------------------------------------
	protected void readHeader( Header header, DataReader reader ) throws IOException {
		// The order of reads must match the record layout exactly, because a change shifts every
		// later read in the stream.
		header.name                           = reader.readLine();
		header.lod                            = reader.readInt();
		header.uniqueId                       = reader.readInt();
		header.instanceArray_enabled          = reader.readInt();
		header.instanceArray_limitToMapWidth  = reader.readInt();
		header.instanceArray_limitToMapHeight = reader.readInt();
		header.instanceArray_count            = reader.readInt();
		header.instanceArray_stepSizeX        = reader.readFloat();
		header.instanceArray_stepSizeZ        = reader.readFloat();
		header.anchoredX                      = reader.readInt();
		header.anchoredZ                      = reader.readInt();
		header.sortInFront                    = reader.readInt();
		header.x                              = reader.readFloat();
		header.y                              = reader.readFloat();
		header.z                              = reader.readFloat();
		header.mapOffsetX                     = reader.readFloat();
		header.mapOffsetY                     = reader.readFloat();
		header.mapOffsetZ                     = reader.readFloat();
		
		header.runtimeFlags                   = 0;
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	protected void instantiate( Primitive object, Header header, List<Primitive> array ) {
		// Works on a deep copy, so the caller still owns object and releases it afterwards.
		// Anchored axes replace the copy's coordinate. With an instance array, the copy only
		// serves as a template for the row, and a null copy adds nothing.
		Primitive primitiveToAddToScene = object.deepCopy();
		
		if( primitiveToAddToScene != null ) {
		    Rect      expandedMapRect = BoardManager.instance().expansionBoundingBox();
		    Vertex pos = primitiveToAddToScene.getPosition();
		    
		    if( header.anchoredX != 0 ) {
		        // Far x edge of the expanded map in scene units: for rect x=0, width=2400 and
		        // mapOffsetX=1.5, x becomes 0 + 20 + 1.5 = 21.5.
		        pos.x = (expandedMapRect.x / 120.0f + expandedMapRect.width / 120.0f) + header.mapOffsetX;  
		    }
		    
		    if( header.anchoredZ != 0 ) {
		        pos.z = (expandedMapRect.y / 120.0f + expandedMapRect.height / 120.0f) + header.mapOffsetZ;
		    }
		    
		    primitiveToAddToScene.setPosition(pos);
		    
		    // An enabled array with a count of 0 or less adds nothing, and only the template copy
		    // is freed.
		    if( header.instanceArray_enabled != 0 ) {
		        if( header.instanceArray_count > 0 ) {
			        for( int i = 0; i < header.instanceArray_count; ++i ){
			        	Primitive arrayP = primitiveToAddToScene.deepCopy();
			        	boolean   keepItem = true;
			        	
			        	if( arrayP != null ) {
			        		float xPos = pos.x;
				            float zPos = pos.z;
				            
				            // Copy i sits at the base position plus i steps, and its y comes from
				            // header.y rather than from the base copy.
				            xPos = xPos + (i * header.instanceArray_stepSizeX);
				            zPos = zPos + (i * header.instanceArray_stepSizeZ);
				            
			        		arrayP.setPosition(xPos, header.y, zPos);
			        		
			        		// The bound is width/120 on its own, not offset by the rect's x. For
			        		// width 2400, base x 14, step 2 and count 5, the copies at 14, 16 and
			        		// 18 are kept, and the copy at 20 ends the row.
			        		if( header.instanceArray_limitToMapWidth != 0 && arrayP.getPosition().x >= expandedMapRect.width / 120.0f ) {
			        			keepItem = false;
			        		}
			        		
			        		if( header.instanceArray_limitToMapHeight != 0 && arrayP.getPosition().z >= expandedMapRect.height / 120.0f ) {
			        			keepItem = false;
			        		}
			        		
			        		if( keepItem == true ) {
			        		    array.add(arrayP);
			        		} else {
			        			arrayP.ownerRelease();
			        			arrayP.dealloc();
			        			
			        			primitiveToAddToScene.ownerRelease();
			        			primitiveToAddToScene.dealloc();
			        			// Returning here also skips every later index, so the row stops at
			        			// its first out-of-bounds copy, and the copies added before it
			        			// stay in the list.
			        			return;
			        		}
			        	}
			        }
		        }
		        
		        // After a full row, the template copy is freed because only its copies were added.
		        primitiveToAddToScene.ownerRelease();
		        primitiveToAddToScene.dealloc();
		    }
		    else {
		        // Without an array, the single positioned copy is the one added to the list.
		        array.add(primitiveToAddToScene);
		    }
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	protected String stringWithPathRemoved( String string ) {
		// Keeps the text after the last '/', so "textures/tree.png" becomes "tree.png"; text
		// without a slash comes back unchanged. The input must not be null.
		int pathSep = string.lastIndexOf('/');
		if( -1 != pathSep ) {
			string = string.substring( pathSep + 1 );
		}
		return string;
	}
	//-----------------------------------------------------------------------------------------------------

	

	//-----------------------------------------------------------------------------------------------------
	protected void readBillboard( DataReader reader, boolean instance ) throws IOException {
		Header header  = new Header();
		header.type    = BILLBOARD;
		this.readHeader( header, reader );

		// These two ints carry no data used here, but they must be consumed to keep the stream
		// aligned, even for library records.
		reader.readInt();
		reader.readInt();
        
		if( (drawBillboards == true) && instance == true ) {

			
			BillboardPrimitive p = new BillboardPrimitive(this);
	        if( header.sortInFront == 1 ) {
	        	p.setLayer(101);
	        } else {
	        	p.setLayer(100);
	        }

			
			
			p.priority      = 0;
			p.setPosition(header.x, header.y, header.z);
			p.setOffset(0.0f, 0.0f, 0.0f);
		
			this.instantiate(p, header, billboards);
			// instantiate has already stored its own copies, so the prototype is freed here.
			p.ownerRelease();
			p.dealloc();
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	private boolean isWall(int id_) {
				
			boolean rtn = false;
			// True only for uniqueId 12 to 15, and only in the ZOO2_STORY variant.
			if ((id_ >= 12)&&(id_<=15)) {
				if(RootAppBase.ZOO2_STORY()) {
					rtn = true;
				}
			}
			
			return rtn;
		}
	
	private boolean isEntrance(int id_) {
		
		boolean rtn = false;
		// True only for uniqueId 7 in the ZOO2_STORY variant.
		if ((id_ == 7)) {
			if(RootAppBase.ZOO2_STORY()) {
				rtn = true;
			}
		}
		
		return rtn;
	}
	
	private boolean isFlower(int id_) {
		
		boolean rtn = false;
		// True only for uniqueId 3 in the ZOO2_STORY variant.
		if ((id_ == 3)) {
			if(RootAppBase.ZOO2_STORY()) {
				rtn = true;
			}
		}
		
		return rtn;
	}
	
	
	protected void readCustomBillboard( DataReader reader, boolean instance ) throws IOException {
		Header header = new Header();
		header.type   = CUSTOM_BILLBOARD;
		this.readHeader(header, reader);

		String textureFile    = reader.readLine();
		float  offsetX        = reader.readFloat();
		float  offsetY        = reader.readFloat();
		float  offsetZ        = reader.readFloat();
		
		// Fixed shifts are added to the file's offsets, so a stored offset of 0 gives 0.65, 0.5
		// and 0.65.
		offsetX += 0.65f;
		offsetY += 0.5f;
		offsetZ += 0.65f;
		
		float width           = reader.readFloat();
		float height          = reader.readFloat();
		
		int   r               = reader.readInt();
		int   g               = reader.readInt();
		int   b               = reader.readInt();
		int   a               = reader.readInt();
		
		boolean wall = this.isWall(header.uniqueId);
		boolean entrance = this.isEntrance(header.uniqueId);
		boolean flower = this.isFlower(header.uniqueId);
		
		// All fields above are read whether or not anything is built, so library records leave the
		// stream at the next record.
		if( ( (drawBillboards == true) || (wall == true) || (entrance == true) || (flower == true) ) && instance == true ) {
			
			textureFile = stringWithPathRemoved(textureFile);
			
			BillboardPrimitive p = new BillboardPrimitive(this);
	        if( header.sortInFront == 1) {
	        	p.setLayer(101);
	        } else {
	        	p.setLayer(100);
	        }
	        
			p.priority      = 0;
			p.setTextureFile(textureFile);
			p.setPosition(header.x, header.y, header.z);
			p.setOffset(offsetX, offsetY, offsetZ);
			p.setWidth(width);
			p.setHeight(height);
			p.color.set(r, g, b, a);
			
			this.instantiate(p, header, billboards);
			p.ownerRelease();
			p.dealloc();
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	public void readModel( DataReader reader, boolean instance ) throws IOException {
	    // header.type is set only after readHeader. The record's own sortInFront int, read after
	    // the scale and separate from header.sortInFront, chooses between a 3D billboard in
	    // billboards3d and a ModelPrimitive in models.
	    Header header = new Header();
	    this.readHeader(header, reader);

	    String textureFile    = reader.readLine();
	    String modelFile      = reader.readLine();
	    
	    float  offsetX        = reader.readFloat();
	    float  offsetY        = reader.readFloat();
	    float  offsetZ        = reader.readFloat();
	    float  scale          = reader.readFloat();
	    
	    int    sortInFront    = reader.readInt();
    
	    if( instance == true ) {
	        textureFile = stringWithPathRemoved(textureFile);
	        modelFile   = stringWithPathRemoved(modelFile);

			if( sortInFront == 1 ) {
				if( draw3dBillboards == true ) {
					header.type     = MODEL_3D;
			        
			        Billboard3DPrimitive p = new Billboard3DPrimitive(this);
			        // Only the layer depends on header.sortInFront; the branch choice has already
			        // come from the record's trailing int.
			        if( header.sortInFront == 1 ) {
			        	p.setLayer(101);
			        } else {
			        	p.setLayer(100);
			        }
			        
			    	p.priority           = 0;
			    	
			    	Model3D model = new Model3D();
					model.loadWithFileName(modelFile);
					p.addModel(model);
					
					p.setTextureFile(textureFile);
					p.setPosition(header.x, header.y, header.z);
					p.setOffset(offsetX, offsetY, offsetZ);
					p.setScale(scale);

					this.instantiate(p, header, billboards3d);
					p.ownerRelease();
					p.dealloc();
				}
			} else {
				if( drawModels ) {
					header.type     = MODEL_PRIMITIVE;
					
					ModelPrimitive p = new ModelPrimitive( modelFile );
			    	p.setOwner(this);
			    	
			    	// Model primitives shift X and Z back by 0.5, so a stored offset of 1.0
			    	// becomes 0.5 on those axes.
			    	offsetX -= 0.5f;
			    	offsetZ -= 0.5f;
			    	
			    	
			    	p.setTextureFile(textureFile);
					p.setPosition(header.x, header.y, header.z);
					p.setOffset(offsetX, offsetY, offsetZ);
					p.setScale(scale);
					
					this.instantiate(p, header, models);
					p.ownerRelease();
					p.dealloc();
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	protected void readObject( DataReader reader, boolean instance ) throws IOException {
		// For types other than 0 to 2, only the type int is consumed.
		int type = reader.readInt();
		
		switch( type ) {
            case BILLBOARD:         { this.readBillboard( reader, instance ); break; }
            case CUSTOM_BILLBOARD:  { this.readCustomBillboard( reader, instance ); break; }
            case MODEL_3D:          { this.readModel( reader, instance ); break; }
            default:                {  break; }
		}
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	protected void readAndInstanceObject( DataReader reader ) throws IOException {
		this.readObject( reader, true );
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	protected void loadGroundPlot(DataReader reader) throws Exception {
		// These fields come after the instance section. They give the ground texture path and the
		// tiling factors per map unit.
		String groundTexture  = reader.readLine();
		float  tilingX        = reader.readFloat();
		float  tilingZ        = reader.readFloat();
		
		
		
		// A single plot on layer 1 is added straight to billboards3d, without instantiate and
		// regardless of the draw flags.
		Billboard3DPrimitive plot = new Billboard3DPrimitive(this);
		plot.setLayer(1);
		
		
		
		
		
		Model3D   model    = new Model3D();
		
		
		model.loadWithFileName("ground.obj");
		plot.addModel(model);
		

		
		plot.setTextureFile( stringWithPathRemoved(groundTexture) );
		
		Rect boardBoundingBox = this.groundBoundingBox();
		
		// Example: a box at 0,0 of size 2400 by 1200 gives width 20 and height 10. The texture
		// scales become tilingX*20 and tilingZ*10, and the plot is centered at (10, -0.01, 5),
		// just below y=0.
		float x      = boardBoundingBox.x / 120.0f;
        float z      = boardBoundingBox.y / 120.0f;
        float width  = boardBoundingBox.width / 120.0f;
        float height = boardBoundingBox.height / 120.0f;
        
        
        
		plot.setTextureScaleX( tilingX * width );
		plot.setTextureScaleY( tilingZ * height );
		
		
	    plot.setScale( width, 1.0f, height );
		plot.setPosition( (width / 2.0f) + x, -0.01f, (height / 2.0f) + z );
		
		
		
		if( Board.currentBoard().weather == 1 && GameContext.instance().isCurrentBoardArena() == false ) {
		    plot.setColor(this.nightColor());
		}
		
		

		billboards3d.add(plot);
	}
	//-----------------------------------------------------------------------------------------------------

	
	
	//-----------------------------------------------------------------------------------------------------
	public void loadFromLocalDrive( String fileName ) {
		try {
			// Any exception, such as a missing asset or a truncated file, is caught below; loading
			// then stops, and whatever was already added to the lists stays there.
			DataInputStream raw = new DataInputStream(CallCenter.getGameActivity().getAssets().open(fileName));
			if( raw != null ) {
				DataReader reader = new DataReader(raw);
				
				// skip the file header fields
				reader.readLine();
				reader.readInt();
				reader.readInt();
				reader.readInt();
				
				
				// Library records use instance=false, so they are only parsed.
				int librarySize = reader.readInt();
				for (int i=0; i<librarySize; ++i) {
					readObject( reader, false );
				}
				
				int instanceSize = reader.readInt();
				for (int i=0; i<instanceSize; ++i) {
					readAndInstanceObject( reader );
				}
				
				loadGroundPlot( reader );
			}
		} catch (Exception e) {
			Log.e("Storm8", "BackgroundSceneDriveStar.loadFromLocalDrive failed! File not found.", e);
		}
	}
	//-----------------------------------------------------------------------------------------------------

}
