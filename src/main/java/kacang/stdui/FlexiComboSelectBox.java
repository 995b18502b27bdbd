/*
 * Multi-box picker with one left select and any number of right selects; options are moved between
 * the boxes in the browser. Every box added feeds totalOptionMap, a shared key-to-label map. On
 * submit, each box keeps exactly the keys it posted and takes labels for keys that came from
 * another box. setParent hooks a generated JavaScript submit function into the root form's
 * onSubmit attribute. The option strings given to setLeftOptions and the setRightOptions methods
 * use the form "key=label;key=label".
 */
package kacang.stdui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

public class FlexiComboSelectBox extends FormField
{


   /**
    * Separators for option strings: "a=Apple;b=Banana" gives keys a and b with labels Apple and
    * Banana.
    */
   public static final String SEPARATOR_OPTION = ";";

   public static final String SEPARATOR_VALUE = "=";


   /**
    * The script call last appended to the root form's onSubmit, kept so setParent can take it out
    * again when the box moves to another parent.
    */
   private String functionName;

   private SelectBox leftSelect;

   private String leftSelectHeader;

   private Collection rightSelectList = new ArrayList();

   /**
    * Header labels of the right boxes, keyed by select name.
    */
   private Map rightSelectHeaderMap = new HashMap();

   /**
    * Union of the options of all boxes; a key listed in two boxes keeps the label that was added
    * last.
    */
   private Map totalOptionMap = new HashMap();

    public FlexiComboSelectBox() {
    }

    public FlexiComboSelectBox(String name) {
        super(name);
    }

    public String getDefaultTemplate() {
        return "flexiComboSelectBox";
    }

    public SelectBox getLeftSelect() {
        return leftSelect;
    }

    public void setLeftSelect(SelectBox left) {
        leftSelect = left;
      // every option is selected and posted on submit, so each box takes several
      leftSelect.setMultiple(true);
      // Registers this box's options so that a key moved out of it can still be labelled when
      // another box posts it.
      totalOptionMap.putAll(leftSelect.getOptionMap());
      addChild(leftSelect);
    }

   public String getLeftSelectHeader()
   {
      return leftSelectHeader;
   }

   public void setLeftSelectHeader(String leftSelectHeader)
   {
      this.leftSelectHeader = leftSelectHeader;
   }

   public Collection getRightSelectList()
    {
        return rightSelectList;
    }

   public Map getRightSelectHeaderMap()
   {
      return rightSelectHeaderMap;
   }

    /**
     * Also drops the box's keys from totalOptionMap, so those keys are no longer relabelled on
     * later submits.
     */
    public void removeRightSelect(SelectBox sel)
    {
        rightSelectList.remove(sel);
        rightSelectHeaderMap.remove(sel.getName());
        removeChild(sel);
        for(Iterator i=sel.getOptionMap().keySet().iterator();i.hasNext();)
        {
           String key = (String)i.next();
           totalOptionMap.remove(key);
        }
    }

    public void addRightSelect(SelectBox sel, String label)
    {
        rightSelectList.add(sel);
        sel.setMultiple(true);
        rightSelectHeaderMap.put(sel.getName(),label);
        totalOptionMap.putAll(sel.getOptionMap());
        addChild(sel);
    }

    public void setParent(Widget parent)
    {
        Form rootForm = getRootForm();
        String onSubmit = "";
        // On the first call functionName is still null, so there is no earlier call to remove.
        if(rootForm!=null && functionName!=null)
        {
           onSubmit = (String)rootForm.getAttribute("onSubmit");
           if(onSubmit==null) onSubmit="";
           else if(onSubmit.indexOf(functionName)>=0)
           {
              int i = onSubmit.indexOf(functionName);
              // Cuts the old call out and leaves a space in its place; "check();
              // form1_boxsubmit()" with functionName "; form1_boxsubmit()" becomes "check() ".
              onSubmit = onSubmit.substring(0,i) + " " + onSubmit.substring(i+functionName.length());
              rootForm.setAttribute("onSubmit",onSubmit);
           }
        }

        super.setParent(parent);

        rootForm = getRootForm();
        if(rootForm!=null)
        {
           onSubmit = (String)rootForm.getAttribute("onSubmit");
           if(onSubmit==null) onSubmit="";
           // Dots in the absolute name become underscores, so "form1.box" gives ";
           // form1_boxsubmit()".
           functionName = "; "+getAbsoluteNameForJavaScript()+"submit()";
           onSubmit += functionName;
           rootForm.setAttribute("onSubmit", onSubmit);
        }
    }

    /**
     * Always returns null, so this field never chooses the forward for the form.
     */
    public Forward onSubmit(Event evt)
    {
        leftSelect.onSubmit(evt);
       // Drops every option key that the box did not post.
       for(Iterator j=leftSelect.getOptionMap().keySet().iterator();j.hasNext();)
       {
          String key = (String)j.next();
          List values = (List)leftSelect.getValue();
          if(!values.contains(key))
             j.remove();
       }
       // Posted keys that the box did not list are added with their label from totalOptionMap;
       // keys unknown there are skipped.
       for(Iterator j=((List)leftSelect.getValue()).iterator();j.hasNext();)
       {
          String key = (String)j.next();
          if(!leftSelect.getOptionMap().containsKey(key))
          {
             String value= (String)totalOptionMap.get(key);
             if(value!=null)
             {
                leftSelect.getOptionMap().put(key,value);
             }


          }
       }
        // Repeats the same pruning and relabelling for each SelectBox child, which includes the
        // right boxes.
        for(Iterator i=getChildren().iterator(); i.hasNext();)
        {
            Widget child = (Widget)i.next();
            if(child instanceof SelectBox)
            {
                SelectBox box = (SelectBox)child;

               box.onSubmit(evt);
               for(Iterator j=box.getOptionMap().keySet().iterator();j.hasNext();)
               {
                  String key = (String)j.next();
                  List values = (List)box.getValue();
                  if(!values.contains(key))
                     j.remove();

               }
               for(Iterator j=((List)box.getValue()).iterator();j.hasNext();)
               {
                  String key = (String)j.next();
                  if(!box.getOptionMap().containsKey(key))
                  {
                     String value= (String)totalOptionMap.get(key);
                     if(value!=null)
                     {
                        box.getOptionMap().put(key,value);
                     }


                  }
               }
            }
        }

        return null;
    }

   public String getAbsoluteNameForJavaScript()
   {
      String name = getAbsoluteName();
      // ".".charAt(0) is the dot character, so every '.' becomes '_' and the result can serve as a
      // script function name.
      return name.replace(".".charAt(0), '_');
   }

   /**
    * Builds a new SelectBox named leftSelect from the option string and installs it through
    * setLeftSelect, which also adds it as a child.
    */
   public void setLeftOptions(String options)
   {
      SelectBox leftSelect = new SelectBox("leftSelect");

      StringTokenizer st = new StringTokenizer(options, SEPARATOR_OPTION);
      while(st.hasMoreTokens())
      {
         String option = st.nextToken().trim();
         StringTokenizer st2 = new StringTokenizer(option, SEPARATOR_VALUE);
         // Each option needs a key and a label; an option without "=" makes nextToken throw
         // NoSuchElementException, and any text after a second "=" is ignored.
         String key = st2.nextToken().trim();
         String value = st2.nextToken().trim();
         leftSelect.getOptionMap().put(key, value);
      }

      setLeftSelect(leftSelect);
   }

   /**
    * Uses the same parsing as setLeftOptions, but names the box rightSelect0 and adds it as a
    * right box with an empty header.
    */
   public void setRightOptions0(String options)
   {
      SelectBox rightSelect = new SelectBox("rightSelect0");

      StringTokenizer st = new StringTokenizer(options, SEPARATOR_OPTION);
      while(st.hasMoreTokens())
      {
         String option = st.nextToken().trim();
         StringTokenizer st2 = new StringTokenizer(option, SEPARATOR_VALUE);
         String key = st2.nextToken().trim();
         String value = st2.nextToken().trim();
         rightSelect.getOptionMap().put(key, value);
      }

      addRightSelect(rightSelect,"");
   }

   /**
    * Same as setRightOptions0, with the box named rightSelect1.
    */
   public void setRightOptions1(String options)
   {
      SelectBox rightSelect = new SelectBox("rightSelect1");

      StringTokenizer st = new StringTokenizer(options, SEPARATOR_OPTION);
      while(st.hasMoreTokens())
      {
         String option = st.nextToken().trim();
         StringTokenizer st2 = new StringTokenizer(option, SEPARATOR_VALUE);
         String key = st2.nextToken().trim();
         String value = st2.nextToken().trim();
         rightSelect.getOptionMap().put(key, value);
      }

      addRightSelect(rightSelect,"");
   }
}
