/*
 * Spawns and runs one burst of bullets that all draw from a single image holding a strip of
 * animation cells. The constructor stores the origin, damage, owner, kind and source sprite, then
 * calls setPattern. setPattern builds the bullets array and frameCount for the chosen pattern, and
 * some patterns aim by the facing direction of the player or of the source sprite. update moves
 * and ages the bullets, and checkHit and checkTerrain retire bullets that strike a sprite or a
 * blocking tile. draw paints one animation cell per live bullet, and the shot sets finished once
 * an update finds no live bullet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShotPattern
{
  /**
   * Number of animation cells laid side by side in image. setPattern sets it, and it is used both
   * to size frameWidth and to wrap frame in draw.
   */
  public int frameCount;
  /**
   * Set by update once no bullet is live. After that, checkHit and checkTerrain return at once.
   */
  public boolean finished;
  public Image image;
  public int baseX;
  public int baseY;
  /**
   * Animation counter. It is advanced once per draw call and reduced modulo frameCount to pick the
   * cell.
   */
  public int frame;
  /**
   * Rebuilt by each setPattern call. update, draw and both checks walk every slot.
   */
  public Bullet[] bullets;
  public int pattern;
  /**
   * Raw damage before checkHit subtracts the target's defense. checkHit also copies it to
   * target.lastDamage.
   */
  public int damage;
  /**
   * Compared with target.id, so a shot never hurts a sprite with the same id.
   */
  public int ownerId;
  /**
   * Width of one cell, which is the image width divided by frameCount. It is also the box size
   * used in the hit and tile tests.
   */
  public int frameWidth;
  public int frameHeight;
  /**
   * Only kind 0 takes part in checkHit and checkTerrain. A bullet of kind 2 is drawn at the
   * player's feet while the player is alive.
   */
  public byte kind;
  public Sprite source;
  public int prevPattern;
  /**
   * Indexed as [packIndex][m] with m from 0 to 3. The table is static and shared by every shot.
   */
  public static final byte[][] wallTiles = {{7,
        8,
        15,
        16}, {1,
        2,
        7,
        8}, {7,
        8,
        15,
        16}, {1,
        2,
        7,
        8}, {7,
        8,
        15,
        16}, {1,
        2,
        7,
        8}};
  
  /**
   * image must already be set when setPattern runs, because for every pattern but 7 it divides the
   * image width by frameCount.
   */
  public ShotPattern(Image image,
      int baseX,
      int baseY,
      int damage,
      int pattern,
      int ownerId,
      byte kind,
      Sprite source)    
  {
    this.prevPattern = -1;
    this.finished = false;
    this.kind = kind;
    this.damage = damage;
    this.image = image;
    this.baseX = baseX;
    this.baseY = baseY;
    // Animation always starts at the first cell.
    this.frame = 0;
    this.pattern = pattern;
    this.ownerId = ownerId;
    this.source = source;
    // setPattern reads image, baseX, baseY and source, so it must run after they are assigned.
    this.setPattern(this.pattern);
  }
  
  // パターンごとに弾の位置・速度・寿命とアニメーションのコマ数を決める
  public void setPattern(int pattern)
  {
    switch (pattern)
    {
      case -4:
        {
          // Patterns -4 and -2 build the same thing: one bullet rising 2 px per update with a
          // lifetime of 4, drawn from a single-cell image.
          bullets = new Bullet[1];
          
          bullets[0] = new Bullet(baseX,
              baseY,
              0,
              -2,
              4);
            
          frameCount = 1;
        }
        break;

      // プレイヤーの向きに合わせて斜めに撃つ
      case -3:
        {
        	int dx = 0, dy = 0, x = baseX, y = baseY;
        	
            // This reads GameCanvas.player, not the source passed in. Direction must be 5 to 8;
            // otherwise dx and dy stay 0 and the bullet appears at baseX, baseY.
            switch (GameCanvas.player.direction)
            {
	            // 左向き
	            case 5:
	              // Facing left (5), the bullet starts 5 px left of and 5 px above the base. Each
	              // update it moves 10 px left and 5 px up.
	              dx = -10;
	              dy = -5;
	              x = baseX - 5;
	              y = baseY - 5;
	              break;
	            // 右向き
	            case 6:
	            	dx = 10;
	            	dy = -5;
	            	// Facing right, the start sits 20 px right of the base rather than 5 px, so
	            	// the two sides are not mirror images.
	            	x = baseX + 20;
	            	y = baseY - 5;
	            	break;
	            // 左向き後退
	            case 7:
	              dx = -10;
	              dy = 5;
	              x = baseX - 8;
	              // Cases 7 and 8 keep y at baseY and move the bullet down 5 px per update.
	              break;
	            // 右向き後退
	            case 8:
	            	dx = 10;
	            	dy = 5;
	            	x = baseX + 20;
	              break;
            }
          
          bullets = new Bullet[1];
          bullets[0] = new Bullet(x,
              y,
              dx,
              dy,
              6);
          frameCount = 6;
        }
        break;
        
      case -2:
          bullets = new Bullet[1];
          
          bullets[0] = new Bullet(baseX,
              baseY,
              0,
              -2,
              4);

          frameCount = 1;
        break;
        
      case -1:
        // A single bullet that stays still, lasts 4 updates and cycles through four cells.
        bullets = new Bullet[1];
        
        bullets[0] = new Bullet(baseX,
            baseY,
            0,
            0,
            4);
          
        frameCount = 4;
        break;
        
      // 斜め４方向
      case 0:
    	// Below skill level 3 the shot is one bullet aimed diagonally by the player's facing. From
    	// level 3 it fires all four diagonals at once. Example: level 2 facing right (6) gives one
    	// bullet moving 4 px right and 2 px up per update.
    	if (iApp.game.skillLevels[0] < 3) {
    		bullets = new Bullet[1];
    		
            switch (GameCanvas.player.direction)
            {
	            // 左向き
	            case 5:
	                bullets[0] = new Bullet(baseX,
	                      baseY,
	                      -4,
	                      -2,
	                      30);
	                  break;
	            // 右向き
	            case 6:
	            	bullets[0] = new Bullet(baseX,
	                      baseY,
	                      4,
	                      -2,
	                      30);
	              break;
	            // 左向き後退
	            case 7:
	            	bullets[0] = new Bullet(baseX,
	                      baseY,
	                      -4,
	                      2,
	                      30);  
	                  break;
	            // 右向き後退
	            case 8:
	            	bullets[0] = new Bullet(baseX,
	                      baseY,
	                      4,
	                      2,
	                      30); 
	              break;
            }
    	}
    	else {
        
    		// Each diagonal moves 4 px across and 2 px up or down per update. Over its lifetime of
    		// 30 it travels roughly 120 px sideways and 60 px vertically.
    		bullets = new Bullet[4];
          
    		bullets[0] = new Bullet(baseX,
                baseY,
                -4,
                -2,
                30);
        
    		bullets[1] = new Bullet(baseX,
                baseY,
                4,
                -2,
                30);
        
    		bullets[2] = new Bullet(baseX,
                baseY,
                -4,
                2,
                30);
        
    		bullets[3] = new Bullet(baseX,
                baseY,
                4,
                2,
                30);
    		}
        // frameCount is set after the if, so it applies to either size of bullets.
        frameCount = 2;
        break;
        
      case 1:
      {
    	// Same layout as pattern 0, but gated by skillLevels[1] and drawn with four cells instead
    	// of two.
    	if (iApp.game.skillLevels[1] < 3) {
    		bullets = new Bullet[1];
    		
            switch (GameCanvas.player.direction)
            {
	            // 左向き
	            case 5:
	                bullets[0] = new Bullet(baseX,
	                      baseY,
	                      -4,
	                      -2,
	                      30);
	                  break;
	            // 右向き
	            case 6:
	            	bullets[0] = new Bullet(baseX,
	                      baseY,
	                      4,
	                      -2,
	                      30);
	              break;
	            // 左向き後退
	            case 7:
	            	bullets[0] = new Bullet(baseX,
	                      baseY,
	                      -4,
	                      2,
	                      30);  
	                  break;
	            // 右向き後退
	            case 8:
	            	bullets[0] = new Bullet(baseX,
	                      baseY,
	                      4,
	                      2,
	                      30); 
	              break;
            }
    	}
    	else {    
    		bullets = new Bullet[4];
    		
    		bullets[0] = new Bullet(baseX,
    				baseY,
    				-4,
    				-2,
    				30);
    		
    		bullets[1] = new Bullet(baseX,
    				baseY,
    				4,
    				-2,
    				30);
    		
    		bullets[2] = new Bullet(baseX,
    				baseY,
    				-4,
    				2,
    				30);

    		bullets[3] = new Bullet(baseX,
    				baseY,
    				4,
    				2,
    				30);
    	}
    }
     frameCount = 4;
        break;
        
      // 十文字
      case 2:
        // Four bullets along the axes, each moving 4 px per update.
        bullets = new Bullet[4];
        
        bullets[0] = new Bullet(baseX,
            baseY,
            -4,
            0,
            30);
        
        bullets[1] = new Bullet(baseX,
            baseY,
            4,
            0,
            30);
        
        bullets[2] = new Bullet(baseX,
            baseY,
            0,
            -4,
            30);
        
        bullets[3] = new Bullet(baseX,
            baseY,
            0,
            4,
            30);
        
        frameCount = 3;
        break;
       
      // 放射状８方向
      case 3:
        // Cases 3 to 6 lay out the same eight directions: four straight at speed 4 and four
        // diagonal at 3 on each axis. They differ only in frameCount, which is 3 except in pattern
        // 5, where it is 6.
        bullets = new Bullet[8];
        
        bullets[0] = new Bullet(baseX,
            baseY,
            -4,
            0,
            30);
        
        bullets[1] = new Bullet(baseX,
            baseY,
            4,
            0,
            30);
        
        bullets[2] = new Bullet(baseX,
            baseY,
            0,
            -4,
            30);

        bullets[3] = new Bullet(baseX,
            baseY,
            0,
            4,
            30);
        
        // Diagonals use 3 per axis, so each step is about 4.2 px long, close to the 4 px of the
        // straight bullets.
        bullets[4] = new Bullet(baseX,
            baseY,
            -3,
            3,
            30);

        bullets[5] = new Bullet(baseX,
            baseY,
            -3,
            -3,
            30);
        
        bullets[6] = new Bullet(baseX,
            baseY,
            3,
            3,
            30);
        
        bullets[7] = new Bullet(baseX,
            baseY,
            3,
            -3,
            30);
        
        frameCount = 3;
        break;
        
      // 放射状多方向
      case 4:
        bullets = new Bullet[8];
        
        bullets[0] = new Bullet(baseX,
            baseY,
            -4,
            0,
            30);
        
        bullets[1] = new Bullet(baseX,
            baseY,
            4,
            0,
            30);
        
        bullets[2] = new Bullet(baseX,
            baseY,
            0,
            -4,
            30);

        bullets[3] = new Bullet(baseX,
            baseY,
            0,
            4,
            30);
        
        bullets[4] = new Bullet(baseX,
            baseY,
            -3,
            3,
            30);

        bullets[5] = new Bullet(baseX,
            baseY,
            -3,
            -3,
            30);
        
        bullets[6] = new Bullet(baseX,
            baseY,
            3,
            3,
            30);
        
        bullets[7] = new Bullet(baseX,
            baseY,
            3,
            -3,
            30);
        
        frameCount = 3;
        break;
        
      case 5:
        bullets = new Bullet[8];
        
        bullets[0] = new Bullet(baseX,
            baseY,
            -4,
            0,
            30);
        
        bullets[1] = new Bullet(baseX,
            baseY,
            4,
            0,
            30);
        
        bullets[2] = new Bullet(baseX,
            baseY,
            0,
            -4,
            30);

        bullets[3] = new Bullet(baseX,
            baseY,
            0,
            4,
            30);
        
        bullets[4] = new Bullet(baseX,
            baseY,
            -3,
            3,
            30);

        bullets[5] = new Bullet(baseX,
            baseY,
            -3,
            -3,
            30);
        
        bullets[6] = new Bullet(baseX,
            baseY,
            3,
            3,
            30);
        
        bullets[7] = new Bullet(baseX,
            baseY,
            3,
            -3,
            30);
        
        frameCount = 6;
        break;
        
      case 6:
        bullets = new Bullet[8];
        
        bullets[0] = new Bullet(baseX,
            baseY,
            -4,
            0,
            30);
        
        bullets[1] = new Bullet(baseX,
            baseY,
            4,
            0,
            30);
        
        bullets[2] = new Bullet(baseX,
            baseY,
            0,
            -4,
            30);

        bullets[3] = new Bullet(baseX,
            baseY,
            0,
            4,
            30);
        
        bullets[4] = new Bullet(baseX,
            baseY,
            -3,
            3,
            30);

        bullets[5] = new Bullet(baseX,
            baseY,
            -3,
            -3,
            30);
        
        bullets[6] = new Bullet(baseX,
            baseY,
            3,
            3,
            30);
        
        bullets[7] = new Bullet(baseX,
            baseY,
            3,
            -3,
            30);
        
        frameCount = 3;
        break;
        
      // 画面の右上から撃つ（コマ幅は設定しない）
      case 7:
        // All four bullets share one start at the right screen edge on the top row and one
        // velocity, and baseX and baseY are not used.
        bullets = new Bullet[4];
        
        bullets[0] = new Bullet(GameCanvas.screenWidth,
            0,
            -4,
            4,
            30);
        
        bullets[1] = new Bullet(GameCanvas.screenWidth,
            0,
            -4,
            4,
            30);
        
        bullets[2] = new Bullet(GameCanvas.screenWidth,
            0,
            -4,
            4,
            30);

        bullets[3] = new Bullet(GameCanvas.screenWidth,
            0,
            -4,
            4,
            30);
        
        frameCount = 3;
        break;
        
      case 8:
        // A single bullet moving 4 px on each axis with a lifetime of 50, aimed by the source's
        // facing.
        bullets = new Bullet[1];
        
        // This and cases 9 and 11 read the source passed in, not GameCanvas.player. Direction must
        // be 5 to 8, or bullets stay null.
        switch (this.source.direction)
        {
          // 左向き
          case 5:
            bullets[0] = new Bullet(baseX,
                baseY,
                -4,
                -4,
                50);
            break;
          // 右向き
          case 6:
            bullets[0] = new Bullet(baseX,
                baseY,
                4,
                -4,
                50);
            break;
          // 左向き後退
          case 7:
            bullets[0] = new Bullet(baseX,
                baseY,
                -4,
                4,
                50);
            break;
          // 右向き後退
          case 8:
            bullets[0] = new Bullet(baseX,
                baseY,
                4,
                4,
                50);
            break;
        }
        
        frameCount = 2;
        break;
        
      case 9:
        // Three bullets fan out around the facing diagonal: one at 45 degrees, one flatter (4,2)
        // and one steeper (2,4). Each starts one step ahead of the base along its own velocity.
        // Example: facing right, the flatter bullet starts at baseX + 4, baseY - 2.
        bullets = new Bullet[3];
        
        switch (this.source.direction)
        {
          // 左向き
          case 5:
            bullets[0] = new Bullet(baseX - 4,
                baseY - 4,
                -4,
                -4,
                50);
            bullets[1] = new Bullet(baseX - 4,
                baseY - 2,
                -4,
                -2,
                50);
            bullets[2] = new Bullet(baseX - 2,
                baseY - 4,
                -2,
                -4,
                50);
            break;
          // 右向き
          case 6:
            bullets[0] = new Bullet(baseX + 4,
                baseY - 4,
                4,
                -4,
                50);
            bullets[1] = new Bullet(baseX + 4,
                baseY - 2,
                4,
                -2,
                50);
            bullets[2] = new Bullet(baseX + 2,
                baseY - 4,
                2,
                -4,
                50);
            break;
          // 左向き後退
          case 7:
            bullets[0] = new Bullet(baseX - 4,
                baseY + 4,
                -4,
                4,
                50);
            bullets[1] = new Bullet(baseX - 4,
                baseY + 2,
                -4,
                2,
                50);
            bullets[2] = new Bullet(baseX - 2,
                baseY + 4,
                -2,
                4,
                50);
            break;
          // 右向き後退
          case 8:
            bullets[0] = new Bullet(baseX + 4,
                baseY + 4,
                4,
                4,
                50);
            bullets[1] = new Bullet(baseX + 4,
                baseY + 2,
                4,
                2,
                50);
            bullets[2] = new Bullet(baseX + 2,
                baseY + 4,
                2,
                4,
                50);
            break;
        }
        
        frameCount = 2;
        break;

      // 周囲に止まった弾を置く
      case 10:
        bullets = new Bullet[6];

          // Six bullets hold still around the centre, 10 px off on one or both axes, for a lifetime
          // of 50.
          bullets[0] = new Bullet(baseX + 10,
              baseY,
              0,
              0,
              50);
          
          bullets[1] = new Bullet(baseX - 10,
              baseY,
              0,
              0,
              50);

          bullets[2] = new Bullet(baseX + 10,
              baseY - 10,
              0,
              0,
              50);

          bullets[3] = new Bullet(baseX - 10,
              baseY + 10,
              0,
              0,
              50);
          
          bullets[4] = new Bullet(baseX,
              baseY + 10,
              0,
              0,
              50);

          bullets[5] = new Bullet(baseX,
              baseY - 10,
              0,
              0,
              50);
          
          frameCount = 2;
        break;

        case 11:
          // Five bullets: the three of pattern 9, plus one moving straight sideways and one
          // straight up or down. Example: facing left (5) adds velocities (-4,0) and (0,-4).
          bullets = new Bullet[5];
          
          switch (this.source.direction)
          {
            // 左向き
            case 5:
              bullets[0] = new Bullet(baseX - 4,
                  baseY - 4,
                  -4,
                  -4,
                  50);
              bullets[1] = new Bullet(baseX - 4,
                  baseY - 2,
                  -4,
                  -2,
                  50);
              bullets[2] = new Bullet(baseX - 2,
                  baseY - 4,
                  -2,
                  -4,
                  50);
              bullets[3] = new Bullet(baseX - 4,
                  baseY,
                  -4,
                  0,
                  50);
              bullets[4] = new Bullet(baseX,
                  baseY - 4,
                  0,
                  -4,
                  50);
              break;
            // 右向き
            case 6:
              bullets[0] = new Bullet(baseX + 4,
                  baseY - 4,
                  4,
                  -4,
                  50);
              bullets[1] = new Bullet(baseX + 4,
                  baseY - 2,
                  4,
                  -2,
                  50);
              bullets[2] = new Bullet(baseX + 2,
                  baseY - 4,
                  2,
                  -4,
                  50);
              bullets[3] = new Bullet(baseX + 4,
                  baseY,
                  4,
                  0,
                  50);
              bullets[4] = new Bullet(baseX,
                  baseY - 4,
                  0,
                  -4,
                  50);
              break;
            // 左向き後退
            case 7:
              bullets[0] = new Bullet(baseX - 4,
                  baseY + 4,
                  -4,
                  4,
                  50);
              bullets[1] = new Bullet(baseX - 4,
                  baseY + 2,
                  -4,
                  2,
                  50);
              bullets[2] = new Bullet(baseX - 2,
                  baseY + 4,
                  -2,
                  4,
                  50);
              bullets[3] = new Bullet(baseX - 4,
                  baseY,
                  -4,
                  0,
                  50);
              bullets[4] = new Bullet(baseX,
                  baseY + 4,
                  0,
                  4,
                  50);
              break;
            // 右向き後退
            case 8:
              bullets[0] = new Bullet(baseX + 4,
                  baseY + 4,
                  4,
                  4,
                  50);
              bullets[1] = new Bullet(baseX + 4,
                  baseY + 2,
                  4,
                  2,
                  50);
              bullets[2] = new Bullet(baseX + 2,
                  baseY + 4,
                  2,
                  4,
                  50);
              bullets[3] = new Bullet(baseX + 4,
                  baseY,
                  4,
                  0,
                  50);
              bullets[4] = new Bullet(baseX,
                  baseY + 4,
                  0,
                  4,
                  50);
              break;
          }
          
          frameCount = 4;
          break;

          // 周囲にランダムに散らして置く
          case 12:
            // Java's % keeps the sign of the dividend and nextInt can be negative. Each %10 term
            // therefore adds -9 to 9, and each %4 term adds -3 to 3. Example: bullets[0] lands 41
            // to 59 px right of the base and up to 9 px above or below it.
            bullets = new Bullet[6];

              bullets[0] = new Bullet(baseX + 50 + GameCanvas.random.nextInt() % 10,
                  baseY + GameCanvas.random.nextInt() % 10,
                  0,
                  0,
                  50);
              
              bullets[1] = new Bullet(baseX - 50 + GameCanvas.random.nextInt() % 10,
                  baseY + GameCanvas.random.nextInt() % 10,
                  0,
                  0,
                  50);

              bullets[2] = new Bullet(baseX + 20 + GameCanvas.random.nextInt() % 4,
                  baseY - 20 + GameCanvas.random.nextInt() % 4,
                  0,
                  0,
                  50);

              bullets[3] = new Bullet(baseX - 20 + GameCanvas.random.nextInt() % 4,
                  baseY + 20 + GameCanvas.random.nextInt() % 4,
                  0,
                  0,
                  50);
              
              bullets[4] = new Bullet(baseX + GameCanvas.random.nextInt() % 10,
                  baseY + 50 + GameCanvas.random.nextInt() % 10,
                  0,
                  0,
                  50);

              bullets[5] = new Bullet(baseX + GameCanvas.random.nextInt() % 10,
                  baseY - 50 + GameCanvas.random.nextInt() % 10,
                  0,
                  0,
                  50);
              
              frameCount = 3;
              break;

          case 13:
        	bullets = new Bullet[1];    
          // Always moves by (4,2), right and down, whatever the facing.
          bullets[0] = new Bullet(baseX,
                  baseY,
                  4,
                  2,
                  50);
          frameCount = 2;
        break;
    }
    
    // Pattern 7 skips this step, so frameWidth and frameHeight keep their earlier values, which
    // are 0 on a new shot. Example: a 64 px wide image with frameCount 4 gives 16 px cells.
    if (pattern != 7)
    {
      this.frameWidth = image.getWidth() / frameCount;
      this.frameHeight = image.getHeight();
    }
  }
  
  /**
   * Paints the current cell for each live bullet. It clips to a frameWidth by frameHeight box and
   * shifts the whole strip left, so only one cell falls inside the clip. cameraX and cameraY are
   * added to turn world positions into screen positions.
   */
  public void draw(int cameraX, int cameraY)
  {
    for (int i = 0; i < bullets.length; i++)
    {
      if (bullets[i].finished) continue;

      // kind が 2 のときはプレイヤーの足元に合わせて描く
      if ((kind == 2) && !GameCanvas.player.dead)
      {
        // The clip is centred on the player horizontally and sits on the player's bottom edge.
        // Bullet positions are ignored here, so every live bullet paints at the same spot.
        GameCanvas.graphics.setClip(GameCanvas.player.posX + cameraX + (GameCanvas.player.width - frameWidth) / 2,
            GameCanvas.player.posY + cameraY + (GameCanvas.player.height - frameHeight),
            frameWidth,
            frameHeight);
        
        GameCanvas.graphics.drawImage(image,
            (GameCanvas.player.posX + cameraX + (GameCanvas.player.width - frameWidth) / 2) - (frameWidth * (frame % frameCount)),
            GameCanvas.player.posY + cameraY + (GameCanvas.player.height - frameHeight),
            Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        GameCanvas.graphics.setClip(bullets[i].x + cameraX,
            bullets[i].y + cameraY,
            frameWidth,
            frameHeight);
      
        // Example: frameCount 3, frameWidth 16 and frame 4 give 4 % 3 = 1, so the strip shifts 16
        // px left and its second cell fills the clip.
        GameCanvas.graphics.drawImage(image,
            (bullets[i].x + cameraX) - (frameWidth * (frame % frameCount)),
            bullets[i].y + cameraY,
            Graphics.TOP | Graphics.LEFT);
      }
    }

    // Counted once per call rather than per bullet, so every bullet of a shot shows the same cell.
    frame++;
  }
  
  /**
   * Advances each live bullet one step by its velocity and ages it.
   */
  public void update()
  {
    int count = 0;
    
    for (int i = 0; i < bullets.length; i++)
    {
      if (bullets[i].finished) continue;

      bullets[i].x += bullets[i].dx;
      bullets[i].y += bullets[i].dy;
      
      bullets[i].age++;
      
      // The bullet is retired only after it moves, so it still moves on the update that finishes
      // it.
      if (bullets[i].age > bullets[i].lifetime) bullets[i].finished = true;
     
      // count includes a bullet that finished in this same pass. The shot itself therefore
      // finishes one update after its last bullet does.
      count++;
    }
    
    if (count == 0) this.finished = true;
  }
  
  /**
   * Tests the live bullets in order against target and applies damage for the first one that
   * touches it. Every hit path leaves the loop, so at most one bullet is handled per call.
   */
  public void checkHit(Sprite target)
  {
    if (this.finished || target.dead) return;
    if (kind != 0) return;
    
    int dmg;
    
    int bx, by;

    for (int i = 0; i < bullets.length; i++)
    {
      bx = bullets[i].x;
      by = bullets[i].y;

      // A bullet touches when any of five points of its cell box lies inside target: top centre,
      // left middle, right middle, bottom centre or centre.
      if ((ownerId != target.id) && (!bullets[i].finished) &&
          (target.containsPoint(bx + frameWidth / 2, by) ||
         target.containsPoint(bx, by + frameHeight / 2) ||
         target.containsPoint(bx + frameWidth, by + frameHeight / 2) ||
            target.containsPoint(bx + frameWidth / 2, by + frameHeight) ||
          target.containsPoint(bx + frameWidth / 2, by + frameHeight /2)))
      {
        // The bullet is spent even when the target type is above 13 and no damage follows.
        bullets[i].finished = true;
        
        if (target.type <= 13)
        {
          // Example: damage 50 against defense 20 deals 30. Damage 15 against defense 20 gives -5,
          // which is replaced by a random 10 to 19. A result of exactly 0 stays 0.
          dmg = damage - target.defense;
          
          if (dmg < 0)
          {
              // 最小 10 最大 19
              dmg = 10 + (GameCanvas.random.nextInt() >>> 1) % 10;
          }
            
          target.hp -= dmg;

          // Only a negative result kills. A hit that leaves exactly 0 hp keeps the target alive at
          // 0.
          if (target.hp < 0)
          {
            target.hp = 0;
            target.dead = true;

            // Type 0 gains no experience and opens message dialog 0 instead.
            if (target.type != 0) iApp.game.gainExperience(target);

            iApp.game.addHitEffect(target);
            
            if (target.type == 0) iApp.game.showMessageDialog(0);

            // As with a strike, the chief's death runs the ending.
            if (target.type == 10) iApp.game.showEnding();
            
            // A kill leaves the loop before lastDamage and hitTimer are touched.
            break;
          }

          // Records the shot's raw damage, not the reduced dmg.
          target.lastDamage = this.damage;
          
          // While hitTimer is below 20, the method returns without resetting it. The damage has
          // already been applied by then.
          if (target.hitTimer < 20)
          {
            return;
          }
          
          target.hitTimer = 0;
          
          break;
        }

        // Reached when the target type is above 13.
        break;
      }
    }
  }
  
  // 地形のタイルに当たった弾を消す
  public void checkTerrain(int packIndex)
  {
    if (this.finished) return;
    if (kind != 0) return;
    
    int bx, by;

    for (int i = 0; i < bullets.length; i++)
    {
      bx = bullets[i].x;
      by = bullets[i].y;
     
      // The bounds test keeps the centre inside the map, so the blockMap indices below stay in
      // range. A centre off the map is never blocked here. Example: tileWidth 16, bx 40 and
      // frameWidth 16 put the centre at x 48, which is column 3.
      if ((!bullets[i].finished) && (bx + frameWidth / 2 >= 0) &&
          (bx + frameWidth / 2 < iApp.game.mapCols * iApp.game.tileWidth) &&
          (by + frameHeight / 2 >= 0) &&
            (by + frameHeight / 2 < iApp.game.mapRows * iApp.game.tileHeight))
      {
        boolean blocked = false;
        
        for (int m = 0; m < 4; m++)
        {
          // The tile is looked up as blockMap[column][row] at the bullet's centre. Only the four
          // values in the row of wallTiles chosen by packIndex stop it, so packIndex must be 0 to
          // 5.
          if (iApp.game.blockMap[(bx + frameWidth / 2) / iApp.game.tileWidth][(by + frameHeight / 2) / iApp.game.tileHeight] == wallTiles[packIndex][m])
          {
            blocked = true;
            
            break;
          }
        }
        
        if (blocked)
        {
          bullets[i].finished = true;
        }
      }
    }
  }
}
