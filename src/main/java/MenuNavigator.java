/*
 * Keeps a selection cursor in a tree of MenuItem nodes and draws it. navigate moves the cursor
 * among siblings with wraparound, or into and out of submenus, and returns an item's action code.
 * paint draws either the selected label alone (mode 1) or the whole sibling list, scrolled and
 * highlighted. current must be set before either method is called, and paint also reads
 * current.parent without a null check.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuNavigator
{
	MenuItem root;
	MenuItem current;
	GameScreen screen;
	int mode = 0;

	public MenuNavigator(GameScreen s_class)
	{
		root = new MenuItem();
		screen = s_class;
	}
	 
	/**
	 * dir 1 steps back and dir 0 steps forward, both wrapping at the ends. dir 2 selects: action
	 * -1 climbs to the parent, 1 enters the first child, -2 does nothing, and any other action is
	 * returned. Every other path returns 0.
	 */
	final int navigate(int dir)
	{
		if(current==null) return 0;
		int idx = 0;
		MenuItem m;
		if(dir==1)
		{ 
			m=current.parent;
			idx=m.children.indexOf(current);
			idx--;
			if(idx==-1) idx=m.children.size()-1;
			current = (MenuItem)m.children.elementAt(idx);
		}
		if( dir==0 )
		{
			m=current.parent;
			idx=m.children.indexOf(current);
			idx++;
			if(idx==m.children.size()) idx=0;
			current = (MenuItem)m.children.elementAt(idx);
		}
		if( dir==2 )
		{
			if(current.action==-1) { current=current.parent; return 0; }
			if(current.action== 1) { current=(MenuItem)current.children.elementAt(0); return 0; }
			if(current.action==-2) { return 0; }
			return current.action;
		}
		return 0;
	}

	final void paint(Graphics g)
	{
		g.setClip(0,0,176,208);
		int y = 65;
		// Below the menu whose parent label matches strings[0], the list starts at 40; deeper
		// levels start at 65, leaving room for the parent heading drawn at 40.
		if(!(current.parent.label.equals(screen.strings[0])))
		{
			 y=65;
		}
		else { y=40; }
		if(mode==1)
		{
			g.setColor(0,150,150);
			if(current.action==-2) g.setColor((102 << 16) + (102 << 8) + 102); else g.setColor((247 << 16) + (217 << 8) + 165);
			screen.drawTextUpper(g, "" + current.label + "", 88, y, 17);
		}
		else
		{
			if(!(current.parent.label.equals(screen.strings[0])))
				screen.drawTextUpper(g, current.parent.label, 88, 40, 17);
			g.setClip(0, 40, 176, 150);
			MenuItem m;
			int pos   = current.parent.children.indexOf(current);
			int total = current.parent.children.size();
			pos++;
			// scroll so the selected entry stays inside the 150px list area
			if((pos*30) > 150)
			{
				pos-=5;
				pos*=30;
				y-=pos;
			}
			// The clamp keeps the list inside the area: with 8 items y ranges from 40 down to
			// 40-(240-150) = -50.
			if(total*30>150)
			{
				if(y>40) y=40;
				if(y<(40-((total*30)-150))) y=40-((total*30)-150);
			}
			for( Enumeration en=current.parent.children.elements(); en.hasMoreElements(); )
			{
				m=(MenuItem)en.nextElement();

				if(m==current)
				{
					g.drawImage(screen.msImage, 88, y-2, 17);
					screen.drawTextUpper(g, m.label, 88, y+2, 17);
				}
				else
				{
					screen.drawTextUpper(g, m.label, 88, y+2, 17);
				}

				y+=30;
			}
		}
	}
}
