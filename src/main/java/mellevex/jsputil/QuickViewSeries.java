package mellevex.jsputil;

import java.io.Serializable;
import java.util.Vector;

/** Series within a QuickView, with its objects. */
public class QuickViewSeries implements Serializable
{
	/** The serial version uid. */
	private static final long serialVersionUID = 2L;

	/** The series instance uid. */
	String m_uid;

	/** The series number. */
	String m_number;

	/** The modality. */
	String m_modality;

	/** Date and time, joined by '_'. */
	String m_dateTime;

	/** The description. */
	String m_description;

	/** Number of images. */
	int m_count;

	/** Number of frames. */
	int m_frames;

	/** The objects of the series. */
	Vector<QuickViewImages.QuickViewObject> m_objects = new Vector<QuickViewImages.QuickViewObject>();

	/** Constructor. */
	QuickViewSeries(String a_uid, String a_number, String a_modality, String a_dateTime, String a_description, int a_count, int a_frames)
	{
		m_uid = a_uid;
		m_number = a_number;
		m_modality = a_modality;
		m_dateTime = a_dateTime;
		m_description = a_description;
		m_count = a_count;
		m_frames = a_frames;
	}

	void addObject(QuickViewImages.QuickViewObject a_obj)
	{
		m_objects.add(a_obj);
	}

	public String getNumber()
	{
		return(m_number);
	}

	public String getModality()
	{
		return(m_modality);
	}

	public String getDateTime()
	{
		return(m_dateTime);
	}

	public String getDescription()
	{
		return(m_description);
	}

	public int getCount()
	{
		return(m_count);
	}

	public int getFrames()
	{
		return(m_frames);
	}

	public Vector<QuickViewImages.QuickViewObject> getObjects()
	{
		return(m_objects);
	}
}
