package om.tikram.app.design
