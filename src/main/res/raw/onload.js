if(!window.BG||!window.BG.nativeDo){window.BG=window.BG||{};
BG.nativeDo=function(msg){BG.nativeDo.actions.push(msg);
location='obdevo:'+BG.nativeDo.actions.map(encodeURIComponent).join('/');};
BG.nativeDo.actions=[];
BG.nativeDo.menu=function(){var links=document.querySelectorAll('[data-role=panel] a[id]'),menu=[];
for(var i=0;i<links.length;i++)menu.push({id:links[i].id,text:links[i].textContent.trim()});
BG.nativeDo('menu/'+encodeURIComponent(JSON.stringify(menu)));};}
