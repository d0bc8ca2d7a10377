package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * {@code QuickViewImages} is a container for image objects of a quickview.
 *
 */
public class QuickViewImages implements Serializable
{
    /** The serial version uid. */
    private static final long serialVersionUID = 2L;

    /** The study. */
    String m_study;
    
    /** The source for series and documents in m_study. */
    String m_sourceStudy;

    /** The series in sourceStudy. */
    Vector<QuickViewSeries> m_series;

    /** The documents of the quickview. */
    Vector<QuickViewNonImageObject> m_documents;
    
    /** The attachments of the quickview. */
    Vector<QuickViewObject> m_attachments;

    /** The linked objects. May be empty or {@code null}. */
    Vector<QuickViewNonImageObject> m_linkObjs;
    
    /** Map of linked reports. */
    HashMap<String,QuickViewReport> m_reports;
    
    /** Constructor. */
    QuickViewImages(String study, String sourceStudy, boolean wlinks)
    {
        m_study = study;
        m_sourceStudy = sourceStudy;
        m_series = new Vector<QuickViewSeries>();
        m_documents = new Vector<QuickViewNonImageObject>();
        m_attachments = new Vector<QuickViewObject>();
        // Link objects are kept only when requested. A null list tells callers that link objects
        // were not collected, while an empty list means none were found.
        m_linkObjs = wlinks ? new Vector<QuickViewNonImageObject>() : null;
        // Reports stay null unless setReports is called, which only collectForAPI does.
        m_reports = null;
    }

    void addSeries(QuickViewSeries series)
    {
    	m_series.add(series);
    }

    void addDocument(QuickViewNonImageObject obj)
    {
    	m_documents.add(obj);
    }

    void addAttachment(QuickViewObject obj)
    {
    	m_attachments.add(obj);
    }

    void addLinkObject(QuickViewNonImageObject obj)
    {
    	// When link objects were not requested, added objects are dropped.
    	if (m_linkObjs != null)
    	    m_linkObjs.add(obj);
    }
    
    void setReports(HashMap<String,QuickViewReport> map)
    {
        m_reports = map;
    }
    
    /** Returns the series. */
    public Vector<QuickViewSeries> getSeries()
    {
        return(m_series);
    }

    /** Returns the source study for the series. This may differ from m_study. */
    public String getSeriesStudy()
    {
        return(m_sourceStudy);
    }

    /** Returns the documents. */
    public Vector<QuickViewNonImageObject> getDocuments()
    {
        return(m_documents);
    }

    /** Returns the source study for the documents. This may differ from m_study. */
    public String getDocumentStudy()
    {
        // Documents share the single source study with series and attachments.
        return(m_sourceStudy);
    }

    /** Returns the attachments. */
    public Vector<QuickViewObject> getAttachments()
    {
        return(m_attachments);
    }

    /** Returns the source study for the attachments. */
    public String getAttachmentStudy()
    {
        return(m_sourceStudy);
    }

    /** Returns the linked objects. May be empty or {@code null}. */
    public Vector<QuickViewNonImageObject> getLinkObjects()
    {
        return(m_linkObjs);
    }

    /** Returns the source study for the link objects. */
    public String getLinkStudy()
    {
        // This is the only getter that returns m_study rather than m_sourceStudy.
        return(m_study);
    }

    /** Returns reports. */
    public HashMap<String,QuickViewReport> getReports()
    {
        return(m_reports);
    }
    
    /**
     * Collects all study reports.
     */
    static HashMap<String,QuickViewReport> collectReports(String study) throws SQLException
    {
        // Returns an empty map when the study has no reports.
        String query = "select SOPIUID, ITYPE, ISTATUS, INORMALST, IKEYIMAGE from " + IMEnvBase.getEnv("REPORTTBL") +
                " where SRCSTUDY=?";
        try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query))
        {
            pstmt.setString(1, study);
            ResultSet rset = pstmt.executeQuery();
            HashMap<String,QuickViewReport> map = new HashMap<String,QuickViewReport>();
    	
            while (rset.next())
            {
                String suid = rset.getString("SOPIUID");
                // A NULL IKEYIMAGE is read as 0 key images.
                QuickViewReport report = new QuickViewReport(suid, rset.getString("ITYPE"), rset.getString("ISTATUS"),rset.getString("INORMALST"),rset.getInt("IKEYIMAGE"));
                // Reports are keyed by SOP instance UID. A repeated UID keeps the last row read.
                map.put(suid, report);
            }
            rset.close();
            return(map);
        }
    }
    
    /**
     * Collects all series and objects of a study's quickview. Documents and attachments are also collected but they may be selected in a different study (parent or daughter).
     * @throws SQLException on database errors.
     */
    public static QuickViewImages collect(String study, String sourceStudy, boolean linkedObjects) throws SQLException
    {
        PreparedStatement pstmt;
        ResultSet rset;
        ResultSet rset2;
        QuickViewImages ret = new QuickViewImages(study, sourceStudy, linkedObjects);
        
        // Holds the file names of non-image objects placed in a series. It is filled by the series
        // loop and must be complete before the loose-document query runs.
        Set<String> docSet = new HashSet<String>(); // file names of documents found within series
        
        /* ### collect series and their objects ### */
        String attQry = IMTypeATNM.isAttachmentClause();
        // A series is listed only if it has at least one non-attachment row with nonzero rows and
        // columns. Series made up only of documents or attachments never appear here, and their
        // objects can only come out through the queries below.
        pstmt = IMEnv.getDB().prepareStatement("select SERIUID, MIN(OMODALITY) as SMODY, " +
                " MIN(SERNUMBER) as SN, MIN(concat(SERDATE, '_', SERTIME)) as SDT, MAX(SERDESCR) as SDESCR, count(*) as SCOUNT, SUM(NOOFFRAMES) as SFRAMES " +
                "from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0 AND NOT " + attQry + " GROUP BY SERIUID ORDER BY SN, SERIUID");
        pstmt.setString(1, sourceStudy);
        rset = pstmt.executeQuery();
        while (rset.next())
        {
            String suid = rset.getString("SERIUID");
            String sn = rset.getString("SN");
            String smody = rset.getString("SMODY");
            // SDT is the smallest date and time joined by '_', compared as text.
            String sdt = rset.getString("SDT");
            String sdescr = rset.getString("SDESCR");
            // SCOUNT and SFRAMES count only the rows that passed the filter above. SFRAMES sums
            // their frame counts, so images with 1 and 30 frames give 31.
            int scount = rset.getInt("SCOUNT");
            int sframes = rset.getInt("SFRAMES");
            
            QuickViewSeries nser = new QuickViewSeries(suid, sn, smody, sdt, sdescr, scount, sframes);
        	ret.addSeries(nser);
        	
        	// This query has no row, column or attachment filter. It returns every object of the
        	// series, so the object list can be longer than SCOUNT. For example, 3 images plus 1
        	// zero-row document gives SCOUNT 3 but 4 objects.
        	PreparedStatement pstmt2 = IMEnv.getDB().prepareStatement("SELECT IMNUMBER,SOPIUID,FNAME," +
        			"IROWS,ICOLUMNS,NOOFFRAMES,SOPCLUID from " + IMEnvBase.getEnv("OBJECTTBL") +
                    " WHERE STYIUID=? AND SERIUID=? ORDER BY IMNUMBER,FNAME");
        	pstmt2.setString(1, sourceStudy);
        	pstmt2.setString(2, suid);
        	rset2 = pstmt2.executeQuery();
        	while (rset2.next())
        	{
                String fname = rset2.getString("FNAME");
                int noofframes = rset2.getInt("NOOFFRAMES");

                // Objects are split on the frame count, not on rows and columns. getInt returns 0
                // for SQL NULL, so a row with no NOOFFRAMES also becomes a non-image object and
                // its name goes into docSet.
                if (noofframes == 0)
                {
                    /* -> it is a document */
                    nser.addObject(new QuickViewNonImageObject(fname, rset2.getString("SOPCLUID"), rset2.getString("SOPIUID"), rset2.getString("IMNUMBER")));
                    docSet.add(fname);
                }
                else
                {
                    /* -> this is an image object: */
                    nser.addObject(new QuickViewImageObject(fname, rset2.getString("SOPCLUID"), rset2.getString("SOPIUID"), rset2.getString("IMNUMBER"), noofframes, rset2.getInt("ICOLUMNS"), rset2.getInt("IROWS")));
                }
            }
        	rset2.close();
        	pstmt2.close();
        }
        rset.close();
        pstmt.close();
        
        /* ### collect remaining documents not in any series ### */
        /* -> attachments are excluded here */
        pstmt = IMEnv.getDB().prepareStatement("SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID, SOPIUID from " + IMEnvBase.getEnv("OBJECTTBL") +
                " WHERE STYIUID=? AND (IROWS=0 OR ICOLUMNS=0) AND NOT " + attQry + " ORDER BY SOPCLUID,IMNUMBER,FNAME");
        pstmt.setString(1, sourceStudy);
        rset = pstmt.executeQuery();
        while (rset.next())
        {
            String fname = rset.getString("FNAME");
        	// Skipping by file name keeps a document that already appears inside a series from
        	// also being listed as a loose document. The match is on FNAME only, so a different
        	// object that shares a file name is dropped too.
        	if (docSet.contains(fname)) continue; // ignore documents we know are attached to a series
        	ret.addDocument(new QuickViewNonImageObject(fname, rset.getString("SOPCLUID"), rset.getString("SOPIUID"), rset.getString("IMNUMBER")));
        }
        rset.close();
        pstmt.close();
         
        /* ####### collect remaining documents which are displayed as attachments ####### */
        pstmt = IMEnv.getDB().prepareStatement("SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID, SOPIUID, NOOFFRAMES, DOCTYPE, ICOLUMNS, IROWS from " +
                IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND " + attQry + " ORDER BY SOPCLUID desc,IMNUMBER,FNAME");
        pstmt.setString(1, sourceStudy);
        rset = pstmt.executeQuery();
        while (rset.next())
        {
            String fname = rset.getString("FNAME");
            String doctype = rset.getString("DOCTYPE");
            int noofframes = rset.getInt("NOOFFRAMES");

            QuickViewObject obj;

            if (noofframes == 0) obj = new QuickViewNonImageObject(fname, rset.getString("SOPCLUID"), rset.getString("SOPIUID"), rset.getString("IMNUMBER"));
            else obj = new QuickViewImageObject(fname, rset.getString("SOPCLUID"), rset.getString("SOPIUID"), rset.getString("IMNUMBER"), noofframes, rset.getInt("ICOLUMNS"), rset.getInt("IROWS"));
            // Here DOCTYPE is copied as read, so an attachment may carry a null document type.
            obj.setDocumentType(doctype);
            ret.addAttachment(obj);
        }
        rset.close();
        pstmt.close();

        /* ####### collect link objects of the study itself ####### */
        if (linkedObjects)
        {
            // No attachment filter is applied here, so attachments with zero rows or columns are
            // also returned as link objects.
            pstmt = IMEnv.getDB().prepareStatement("SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID, SOPIUID from " +
                    IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND (IROWS=0 OR ICOLUMNS=0) ORDER BY SOPCLUID,IMNUMBER,FNAME");
            // Link objects come from the quickview's own study, not from sourceStudy. This matches
            // getLinkStudy returning m_study.
            pstmt.setString(1, study);
            rset = pstmt.executeQuery();
            while (rset.next())
                ret.addLinkObject(new QuickViewNonImageObject(rset.getString("FNAME"), rset.getString("SOPCLUID"), rset.getString("SOPIUID"), rset.getString("IMNUMBER")));
            rset.close();
            pstmt.close();
        }
        return(ret);
    }
    
    
    /**
     * <br>Creates a listing of series and their reports. Series with attachments or without images are moved to the end, objects considered attachments get their document type set.
     * @param study Study of the quickview.
     * @param sourceStudy Study which is the source of the series.
     * @throws SQLException on database errors.
     */
    public static QuickViewImages collectForAPI(String study, String sourceStudy) throws SQLException
    {
        PreparedStatement pstmt;
        ResultSet rset;
        QuickViewImages ret = new QuickViewImages(study, sourceStudy, false);
        
        /* ### collect series ### */
        String attQry = IMTypeATNM.isAttachmentClause();
        // Unlike collect, every series is listed. Series whose ISIMG is 1 and NUMATT is 0 sort
        // before all others, and each group is then ordered by series number and UID.
        pstmt = IMEnv.getDB().prepareStatement("select SERIUID, MIN(OMODALITY) as SMODY, " +
                " MIN(SERNUMBER) as SN, MIN(concat(SERDATE, '_', SERTIME)) as SDT,MAX(SERDESCR) as SDESCR, count(*) as SCOUNT, SUM(NOOFFRAMES) as SFRAMES, " + attQry + " as NUMATT, (IROWS<>0 AND ICOLUMNS<>0) as ISIMG" +
                " from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? GROUP BY SERIUID ORDER BY (ISIMG=1 AND NUMATT=0) desc, SN, SERIUID");
        pstmt.setString(1, sourceStudy);
        rset = pstmt.executeQuery();
        while (rset.next())
        {
            String suid = rset.getString("SERIUID");
            String sn = rset.getString("SN");
            String smody = rset.getString("SMODY");
            String sdt = rset.getString("SDT");
            String sdescr = rset.getString("SDESCR");
            int scount = rset.getInt("SCOUNT");
            int sframes = rset.getInt("SFRAMES");
            
            QuickViewSeries nser = new QuickViewSeries(suid, sn, smody, sdt, sdescr, scount, sframes);
            ret.addSeries(nser);
            
            PreparedStatement ps2 = IMEnv.getDB().prepareStatement("SELECT IMNUMBER, FNAME, SOPCLUID, SOPIUID, NOOFFRAMES, DOCTYPE, ICOLUMNS, IROWS, " + attQry + " as ISATT from " +
                    IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND SERIUID=? ORDER BY SOPCLUID desc,IMNUMBER,FNAME");
            ps2.setString(1, sourceStudy);
            ps2.setString(2, suid);
            ResultSet rs2 = ps2.executeQuery();
            while (rs2.next())
            {
                String fname = rs2.getString("FNAME");
                int noofframes = rs2.getInt("NOOFFRAMES");
                String doctype = rs2.getString("DOCTYPE");
                // ISATT is the attachment clause evaluated per row and read as a boolean.
                boolean isatt = rs2.getBoolean("ISATT");
                
                QuickViewObject obj;
                
                if (noofframes == 0) obj = new QuickViewNonImageObject(fname, rs2.getString("SOPCLUID"), rs2.getString("SOPIUID"), rs2.getString("IMNUMBER"));
                else obj = new QuickViewImageObject(fname, rs2.getString("SOPCLUID"), rs2.getString("SOPIUID"), rs2.getString("IMNUMBER"), noofframes, rs2.getInt("ICOLUMNS"), rs2.getInt("IROWS"));
                if (isatt)
                {
                    // Every attachment gets a non-null document type, even when DOCTYPE is NULL.
                    // Non-attachments keep null, so a non-null getDocumentType marks an attachment
                    // in this listing.
                    if (doctype == null) doctype = "";
                    obj.setDocumentType(doctype);
                }
                nser.addObject(obj);
            }
            rs2.close();
            ps2.close();
        }
        rset.close();
        pstmt.close();
        
        // Reports are read for sourceStudy, the same study the series came from.
        ret.setReports(collectReports(sourceStudy));
        return(ret);
    }
    
    /**
     * Collects all series and objects of a study's quickview. Documents and attachments are also collected but they may be selected in a different study (parent or daughter).
     * @param study Study of the quickview.
     * @param sourceStudy Study which is the source of series and documents shown in the quickview.
     * @throws SQLException in case of database errors
     * @throws IMException if no owner device is set for the study.
     * @throws IOException on network error if study is on a different device.
     */
    public static QuickViewImages rmiCollectQuickViewImages(RMISubstitute.RMIContext ctx, String study, String sourceStudy, Boolean linkedObjects) throws IMException, SQLException, IOException, ClassNotFoundException
    {
        // Orders are always collected locally. Otherwise a device without an object table forwards
        // the call to the study's owner device.
        if (!StudyToolbox.isOrder(study) && DotcomConfig.selfDevice().isNoObjectTable()) /* -> RMI if not an order and no objecttable at this device */
        {
           	StoreState ss = new StoreState(study);
           	ss.load();
           	String dstDevice = ss.getAttribute("OwnerDevice");
           	// Without an OwnerDevice attribute, the call cannot be forwarded.
           	if (dstDevice == null)
                throw new IMException("No OwnerDevice is set for study");
            // The method name and argument array must stay in step with this method's signature,
            // because the owner device is asked to run the method by that name.
            Object ret = RMISubstitute.invokeThere(ctx, dstDevice, QuickViewImages.class, "rmiCollectQuickViewImages", new Object[] { study, sourceStudy, linkedObjects });
           	return((QuickViewImages)ret);
        }
        return(collect(study, sourceStudy, linkedObjects));
    }


    /**
     * Collects all series and objects of a study's quickview.
     * @param study Study of the quickview.
     * @param sourceStudy Study which is the source of series shown in the quickview.
     * @throws SQLException in case of database errors
     * @throws IMException if no owner device is set for the study.
     * @throws IOException on network error if study is on a different device.
     */
    public static QuickViewImages rmiCollectForAPI(RMISubstitute.RMIContext ctx,String study, String sourceStudy) throws IMException, SQLException, IOException, ClassNotFoundException
    {
        if (!StudyToolbox.isOrder(study) && DotcomConfig.selfDevice().isNoObjectTable()) /* -> RMI if not an order and no objecttable at this device */
        {
           	StoreState ss = new StoreState(study);
           	ss.load();
           	String dstDevice = ss.getAttribute("OwnerDevice");
           	if (dstDevice == null)
                throw new IMException("No OwnerDevice is set for study");
            // The method name and arguments must match rmiCollectForAPI's own signature.
            Object ret = RMISubstitute.invokeThere(ctx, dstDevice, QuickViewImages.class, "rmiCollectForAPI", new Object[] { study, sourceStudy });
           	return((QuickViewImages)ret);
        }
        return(collectForAPI(study, sourceStudy));
    }

    /** Report within a QuickView. */
    public static class QuickViewReport implements Serializable
    {
        /** The serial version uid. */
        private static final long serialVersionUID = 2L;

        /** The report's SOP instance UID */
        String m_sopInstanceUID;
        
        /** Type of the report. */
        String m_type;
        
        /** Status of the report. */
        String m_status;
        
        /** Normal status of the report. */
        String m_normalStatus;
        
        /** Number of key images. */
        int m_keyImages;
        
        /** Constructor. */
        QuickViewReport(String sopInstanceUID, String type, String status, String normalStatus,int keyImages)
        {
            m_sopInstanceUID = sopInstanceUID;
            m_type = type;
            m_status = status;
            m_normalStatus = normalStatus;
            m_keyImages = keyImages;
        }

        /** Returns the report's unique SOP instance UID. */
        public String getSopInstanceUID()
        {
            return(m_sopInstanceUID);
        }
        
        /** Returns the report's type. */
        public String getType()
        {
            return(m_type);
        }

        /** Returns the report's status. */
        public String getStatus()
        {
            return(m_status);
        }

        /** Returns the report's normal status. */
        public String getNormalStatus()
        {
            return(m_normalStatus);
        }

        /** Returns the number of key images. */
        public int getKeyImages()
        {
            return(m_keyImages);
        }
    }
    
    
    /** Base class of all quickview objects. */
    public static class QuickViewObject implements Serializable
    {
        /** The serial version uid. */
        private static final long serialVersionUID = 2L;

        /** The file name. */
        String m_fname;

        /** The document type. */
        String m_docType;
        
        /** The sop class of this object. */
        String m_sopClass;
        
        /** The sop instance id of this object. */
        String m_sopInstance;
        
        /** The instance number. */
        String m_instanceNumber;
        
        /** Constructor. */
        QuickViewObject(String fname, String sopClass, String sopInstance, String instanceNumber)
        {
            m_fname = fname;
            m_sopClass = sopClass;
            m_sopInstance = sopInstance;
            m_instanceNumber = instanceNumber;
            // The document type is null until setDocumentType is called. Only attachments get one.
            m_docType = null;
        }

        /** Set the document type. */
        void setDocumentType(String doctype)
        {
            m_docType = doctype;
        }

        /** Returns the file name of this object. */
        public String getFileName()
        {
            return(m_fname);
        }

        /** Returns the document type of this object or {@code null} if not set. */
        public String getDocumentType()
        {
            return(m_docType);
        }
        
        /** Returns the sop class of this object. */
        public String getSOPClassUID()
        {
            return(m_sopClass);
        }
        
        /** Returns the sop instance of this object. */
        public String getSOPInstanceUID()
        {
            return(m_sopInstance);
        }

        /** Returns the instance number of this object. */
        public String getInstanceNumber()
        {
            return(m_instanceNumber);
        }
    }
    

    /** Non image object within a QuickView. */
    public static class QuickViewNonImageObject extends QuickViewObject
    {
        /** The serial version uid. */
        private static final long serialVersionUID = 2L;
        
        /** Constructor. */
        QuickViewNonImageObject(String fname, String sopClass, String sopInstance, String instanceNumber)
        {
            super(fname, sopClass, sopInstance, instanceNumber);
        }
    }
    
    
    /** Image object within a QuickView. */
    public static class QuickViewImageObject extends QuickViewObject
    {
        /** The serial version uid. */
        private static final long serialVersionUID = 2L;

        /** The number of frames. */
        int m_frameCount;
        
        /** Number of columns. */
        int m_cols;
        
        /** Number of rows. */
        int m_rows;
        
        
        /** Constructor. */
        QuickViewImageObject(String fname, String sopClass, String sopInstance, String instanceNumber, int frames, int cols, int rows)
        {
            super(fname, sopClass, sopInstance, instanceNumber);
            m_frameCount = frames;
            m_cols = cols;
            m_rows = rows;
        }

        /** Returns the number of frames. */
        public int getFrameCount()
        {
            return(m_frameCount);
        }

        /** Returns the number of columns. */
        public int getCols()
        {
            return(m_cols);
        }

        /** Returns the number of rows. */
        public int getRows()
        {
            return(m_rows);
        }
    }
}
